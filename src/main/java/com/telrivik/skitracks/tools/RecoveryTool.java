/*
 * Exports the app database for recovery and opens a share chooser with an email-style message that
 * has the exported file attached. The run method stores the context and starts the export task
 * with this object as its callback; onExported then uses the stored context, so run must come
 * first. The subject carries the app version, device brand, model and SDK level, and the body
 * carries the user id. A null file location skips sharing, and any failure while building or
 * launching the share is logged and shown as a toast.
 */
package com.telrivik.skitracks.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.widget.Toast;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.importexport.ExportDbTask;
import com.telrivik.skitracks.importexport.TrackFileProvider;
import com.telrivik.skitracks.utils.UserPrefs;
import com.parse.ParseUser;

import java.io.File;

import timber.log.Timber;

public class RecoveryTool implements Tool, ExportDbTask.ExportCallback {

    /**
     * Key that ToolsActivity compares selections against to recognise this tool.
     */
    public static String debugToolKey = "debug_tool_key";
    private Context context;

    @Override
    public String name() {
        return CoreApplication.getAppContext().getResources().getString(R.string.recovery_title);
    }

    @Override
    public String getDescription() {
        return CoreApplication.getAppContext().getResources().getString(R.string.recovery_description);
    }

    public void run(final Context context, int viewId) {
        this.context = context;
        new ExportDbTask(this, context, true).execute("");
    }

    @Override
    public void onExported(String fileLocation) {
        if (fileLocation != null) {

            try {
                Resources res = context.getResources();

                // Create and populate the message email
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("plain/text");

                String appVersion = null;
                try {
                    // The version falls back to the unknown string when the package lookup fails
                    // or returns a null version name.
                    appVersion = CoreApplication.getAppContext().getPackageManager().getPackageInfo(CoreApplication.getAppContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ex) {
                    Timber.e(ex, "Could not get info for package");
                }
                if (appVersion == null) {
                    appVersion = res.getString(R.string.unknown);
                }

                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getResources().getString(R.string.email_android) });
                // Produces text shaped like "<recovery> - <app> <version> <manufacturer>:<brand>
                // <model>:<model> <os>:<sdk level>", with the labels taken from string resources.
                shareIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        String.format("%s - %s %s %s:%s %s:%s %s:%d",
                                res.getString(R.string.android_track_recovery),
                                res.getString(R.string.app_name), appVersion,
                                res.getString(R.string.device_manufacturer),
                                Build.BRAND,
                                res.getString(R.string.model),
                                Build.MODEL,
                                res.getString(R.string.operating_system_abbreviated),
                                Build.VERSION.SDK_INT)
                );

                // The file is shared as a content URI from the file provider, so the receiving app
                // can read it without a raw file path.
                shareIntent.putExtra(Intent.EXTRA_STREAM, TrackFileProvider.getUriForFile(context,new File(fileLocation)));

                String userId = UserPrefs.getUserId(context);
                // A dash is appended when a user id is stored but no Parse user is signed in, so
                // the email can tell the two cases apart.
                if (userId != null && ParseUser.getCurrentUser() == null) {
                    userId = userId + "-";
                }
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        String.format("%s: %s\n%s", context.getString(R.string.user), userId, res.getString(R.string.recovery_prompt))
                );
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));

            } catch (Throwable ex) {
                // Throwable is caught so that any error while building or starting the share ends
                // in a log entry and a toast rather than a crash.
                Timber.e(ex, "Could not export debug file");

                // Alert the user something has gone wrong
                Toast.makeText(CoreApplication.getAppContext(), context.getResources().getString(R.string.export_failed_toast), Toast.LENGTH_LONG).show();
            }
        }
    }
}
