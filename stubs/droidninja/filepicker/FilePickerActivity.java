// Stand-in for the droidninja FilePicker library's picker screen, which is not served: opens the
// system's document picker (ACTION_OPEN_DOCUMENT), copies each picked document whose name has one of
// the wanted extensions into the app's cache, and returns their paths under
// FilePickerConst.KEY_SELECTED_DOCS. Nothing picked, or nothing that fits, cancels.
// Needs <activity android:name="droidninja.filepicker.FilePickerActivity"/> in the manifest.
package droidninja.filepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the library's own screen, which browses the files on the device itself, lists only those
 * of the wanted types and returns their real paths, this stub hands the choice to the system
 * picker, so any document can be chosen; ones with other extensions are dropped only afterwards,
 * and each returned path points at a copy named after the document's display name in the cache's
 * picked folder, not at the picked file itself.
 */
public class FilePickerActivity extends Activity {

    static final String EXTRA_MAX_COUNT = "droidninja.filepicker.MAX_COUNT";
    static final String EXTRA_SORT_BY_NAME = "droidninja.filepicker.SORT_BY_NAME";
    static final String EXTRA_EXTENSIONS = "droidninja.filepicker.EXTENSIONS";

    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(EXTRA_MAX_COUNT, 1) > 1);
            startActivityForResult(pick, PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK) return;
        ArrayList<String> paths = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            int max = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);
            for (Uri uri : uris) {
                if (paths.size() >= max) break;
                String name = displayName(uri);
                if (!wanted(name)) continue;
                try {
                    paths.add(copyToCache(uri, name).getAbsolutePath());
                } catch (IOException e) {
                    Log.w("FilePicker", "Could not read " + uri, e);
                }
            }
            if (getIntent().getBooleanExtra(EXTRA_SORT_BY_NAME, false)) Collections.sort(paths);
        }
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(FilePickerConst.KEY_SELECTED_DOCS, paths));
        }
        finish();
    }

    private boolean wanted(String name) {
        ArrayList<String> extensions = getIntent().getStringArrayListExtra(EXTRA_EXTENSIONS);
        if (extensions == null || extensions.isEmpty()) return true;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            String suffix = extension.startsWith(".") ? extension : "." + extension;
            if (lower.endsWith(suffix.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        }
        String last = uri.getLastPathSegment();
        return last == null ? "document" : last.substring(last.lastIndexOf('/') + 1);
    }

    private File copyToCache(Uri uri, String name) throws IOException {
        File dir = new File(getCacheDir(), "picked");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File file = new File(dir, new File(name).getName());
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("No content");
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        }
        return file;
    }
}
