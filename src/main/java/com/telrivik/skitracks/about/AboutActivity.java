/*
 * Runs the about screen. It binds the like button, fills in the version label, and sends each tap
 * handler to a browser view, the help screen or an email composer. onCreate must run first,
 * because it binds the views and injects onboardingState, which reportIssuePressed reads. The
 * version label is also a hidden switch that unlocks test mode after repeated taps. The bug report
 * handler gathers device details, the package version and log files into one send intent.
 */
package com.telrivik.skitracks.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.TrackingActivity;
import com.telrivik.skitracks.importexport.TrackFileProvider;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.utils.AppPreferences;
import com.telrivik.skitracks.utils.FileUtils;
import com.telrivik.skitracks.utils.UserPrefs;
import com.facebook.share.widget.LikeView;

import timber.log.Timber;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

public class AboutActivity extends TrackingActivity {

    /**
     * Set through the application component in onCreate and null until then, so only handlers that
     * run after creation may read it.
     */
    UserService onboardingState;

    @BindView(R.id.lv_aa_like_button)
    LikeView likeButton;

    /**
     * Shared by the credits and terms handlers. It opens the given string as a URI with a view
     * intent and lets the system choose which app handles it.
     */
    private void openUrl(String urlString) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(urlString));
        startActivity(viewIntent);
    }

    /**
     * Counts taps on the version label for this activity instance. It starts at zero on each
     * creation, so taps from an earlier visit do not carry over.
     */
    private int tapCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // Binding must come before the likeButton call below, because the field stays null until
        // ButterKnife fills it.
        ButterKnife.bind(this);

        String pageUrl = getResources().getString(R.string.url_facebook_like);

        likeButton.setObjectIdAndType(pageUrl, LikeView.ObjectType.PAGE);

        ((SkiTracksApplication) getApplication())
                .getComponent()
                .injectAbout(this);


        TextView versionText = findViewById(R.id.aboutVersionTxt);

        // If the package lookup fails, the label keeps its layout text and only an error is
        // logged.
        try {
            final PackageInfo pInfo = ((SkiTracksApplication) CoreApplication.getAppContext()).getPackageManager().getPackageInfo(CoreApplication.getAppContext().getPackageName(), 0);

            versionText.setText(String.format(Locale.getDefault(), "%s (%d)", pInfo.versionName, 561));
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Couldn't find info for package");
        }

        // The listener is attached only while test mode is still locked at creation, so on a later
        // visit after unlocking the label does nothing when tapped.
        if(!AppPreferences.isTestModeUnlocked(this)) {
            versionText.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tapCount = tapCount + 1;
                            // The test uses equality rather than >=, so the unlock and the toast
                            // happen on exactly the fifth tap and taps six onward do nothing more.
                            if(tapCount == 5) {
                                AppPreferences.unlockTestMode(AboutActivity.this);
                                Toast.makeText(AboutActivity.this, getString(R.string.test_mode_enabled), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
        }
    }

    public static Intent intentFor(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the onWarmUp call in onResume, so each resume is matched by one onPreload call
        // when the screen leaves the foreground.
        CoreApplication.onPreload();
    }

    @Override
    public void onResume() {
        super.onResume();
        CoreApplication.onWarmUp();
    }

    public void twitterPressed(View v) {
        String url = getResources().getString(R.string.url_twitter_follow);
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewIntent);
    }

    public void facebookPressed(View v) {
        String url = getResources().getString(R.string.url_facebook_like);
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewIntent);
    }

    /**
     * Composes an email with device details, user id, version and logs, then hands it to whichever
     * app accepts the message type. For example, version name 2.1 with code 42 gives a subject of
     * the bug report text, a dash, the app name and then 2.1 (42).
     */
    public void reportIssuePressed(View v) {
        String deviceManufacturer = getResources().getString(R.string.device_manufacturer);
        String model = getResources().getString(R.string.model);
        String operatingSystem = getResources().getString(R.string.operating_system_abbreviated);
        String bugReportPrompt = getResources().getString(R.string.bug_report_prompt);
        String bugReport = getResources().getString(R.string.bug_report);
        String appName = getResources().getString(R.string.app_name);
        String unknown = getResources().getString(R.string.unknown);
        String user = getString(R.string.user);
        String userId = UserPrefs.getUserId(this);

        // a user id without a current user is marked with a trailing dash
        if ((userId != null) && (onboardingState.getCurrentUser() == null)) {
            userId += "-";
        }

        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email_android)});

        // Defaults used when the package lookup fails: the name becomes the unknown string below
        // and the code stays 0 in the subject.
        String versionName = null;
        int versionCodeConsistent = 0;

        try {
            final PackageInfo pInfo = ((SkiTracksApplication) CoreApplication.getAppContext()).getPackageManager().getPackageInfo(CoreApplication.getAppContext().getPackageName(), 0);
            versionCodeConsistent = pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Couldn't find info for package");
        }

        if(versionName == null) {
            versionName = unknown;
        }

        // From API 16 on, the log files go as attachments and the flag grants read access to them;
        // older releases get one log pasted into the body instead.
        if (Build.VERSION.SDK_INT >= 16) {
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            ArrayList<Uri> uris = new ArrayList<>();
            File[] files = getFilesDir().listFiles();
            for (File file : files) {
                // Any file whose name contains both substrings qualifies, so both log1.txt and
                // mylog.txt.bak are attached.
                if (file.getName().contains("log") && file.getName().contains(".txt")) {
                    uris.add(TrackFileProvider.getUriForFile(this, file));
                }
            }
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            i.putExtra(Intent.EXTRA_TEXT,
                    deviceManufacturer + ":" + Build.BRAND + "\n"
                            + model + ": " + Build.MODEL + "\n"
                            + operatingSystem + ": " + Build.VERSION.SDK_INT + "\n"
                            + user + ": " + userId + "\n\n"
                            + bugReportPrompt + "\n\n");
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            File[] files = getFilesDir().listFiles();
            File logFile = null;
            for (File file : files) {
                // Keeps the last matching file in listing order whose name, once log and .txt are
                // removed, parses to a positive number. For example, log3.txt gives 3 and is kept,
                // while log0.txt gives 0 and is skipped.
                if (file.getName().contains("log") && file.getName().contains(".txt") && Integer.valueOf(file.getName().replace("log", "").replace(".txt", "")) > 0) {
                    logFile = file;
                }
            }
            // Unlike the newer branch, this body has no user line, and the chosen log's full text
            // follows a dashed separator.
            try {
                i.putExtra(Intent.EXTRA_TEXT,
                        deviceManufacturer + ":" + Build.BRAND + "\n"
                                + model + ":" + Build.MODEL + "\n"
                                + operatingSystem + ": " + Build.VERSION.SDK_INT + "\n\n"
                                + bugReportPrompt + "\n\n"
                                + "\n\n"
                                + "\n\n"
                                + "\n"
                                + "-------------------------------------------------------------------------------------------------------------\n"
                                + FileUtils.readStreamToString(openFileInput(logFile.getName())));
            } catch (FileNotFoundException e) {
                // If the log can't be opened, the body falls back to the device lines and the
                // prompt with no log text.
                Timber.e(e, "Couldn't attach log files to email");
                i.putExtra(Intent.EXTRA_TEXT,
                        deviceManufacturer + ":" + Build.BRAND + "\n"
                                + model + ":" + Build.MODEL + "\n"
                                + operatingSystem + ": " + Build.VERSION.SDK_INT + "\n\n"
                                + bugReportPrompt);
            }
        }

        i.putExtra(Intent.EXTRA_SUBJECT, bugReport + " - " + appName + " " + versionName + " (" + versionCodeConsistent + ")");
        // The email MIME type narrows the chooser to apps that handle mail. If none is installed,
        // startActivity throws and the user sees a toast instead.
        i.setType("message/rfc822");
        try {
            startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            Timber.w(e, "No application to send email");
            Toast.makeText(this, R.string.email_application_requirement, Toast.LENGTH_LONG).show();
        }
    }

    public void feedbackPressed(View v) {
        String url = getResources().getString(R.string.url_market);
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewIntent);
    }

    public void faqandsupportPressed(View v) {
        String url = getResources().getString(R.string.url_zendesk_android_skitracks);
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewIntent);
    }

    public void helpPressed(View v) {
        // SINGLE_TOP reuses a HelpActivity already at the top of the task instead of stacking a
        // second copy.
        startActivity(new Intent(this, HelpActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    public void creditsPressed(View v) {
        openUrl(getString(R.string.url_credits));
    }

    public void termsandconditionsPressed(View v) {
        openUrl(getString(R.string.url_terms_and_conditions));
    }
}
