/*
 * Imports SkiTracks .skiz files, either every file in the import folder when the launching action
 * names a directory import, or one file from the launching intent's data URI. A content URI is
 * first copied into SKIZ_DIR, while a file URI is used where it is. Both paths end in importFiles,
 * which shows a progress dialog and runs SkizImportObservable on an io thread, with results
 * handled by an ImportObserver on the main thread. The observer and its retry and skip listeners
 * share the remainingFiles list and the dialog's progress value, which they use as the index of
 * the file being imported. Each result dialog's OK button finishes the activity.
 */
package com.telrivik.skitracks.importexport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.TrackingActivity;
import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.importexport.skiz.SkizImportObservable;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImportActivity extends TrackingActivity {

    /**
     * Shown for a bad or unreadable URI. Its OK button closes the activity, so a failed
     * single-file import never reaches importFiles.
     */
    private void showImportFailedDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set the title
        alertDialogBuilder.setTitle(getResources().getString(R.string.import_failed_title));

        // set the message
        alertDialogBuilder.setMessage(getResources().getString(R.string.import_failed_explanation));

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ImportActivity.this.finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Package-private so ImportObserver can call it when the stream completes. It is not
     * cancelable, so only OK dismisses it, and OK finishes the activity. importFiles also calls it
     * directly for an empty list, which is how a retry or skip ends once nothing remains.
     */
    final void showImportCompletedDialog() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set the title
            alertDialogBuilder.setTitle(getResources().getString(R.string.import_completed));

            // set the message
            alertDialogBuilder.setMessage(getResources().getString(R.string.import_completed_explanation))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ImportActivity.this.finish();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
    }

    /**
     * This is a path substring test. After a file is imported or skipped, only files whose path
     * contains SkiTracks/Tracks/Import-SKIZ are deleted, and any other file is left in place.
     */
    protected static boolean isImportedFile(File file) {
        return file.getAbsolutePath().contains("SkiTracks" + File.separator + "Tracks" + File.separator + "Import-SKIZ");
    }

    /**
     * Shown when a directory import finds no file with ".skiz" in its name.
     */
    private void showUnsupportedFileTypeDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set the title
        alertDialogBuilder.setTitle(getResources().getString(R.string.import_failed_file_type_title));

        // set the message
        alertDialogBuilder.setMessage(getResources().getString(R.string.import_failed_file_type_known_issue_explanation));

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ImportActivity.this.finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Set by the injector in onCreate and handed to SkizImportObservable.forFiles on every import
     * or restart.
     */
    LocalTrackStorage syncClient;
    TrackReprocessor trackRepository;

    /**
     * Copies the URI's bytes to SKIZ_DIR under the file's base name and returns only that name,
     * which the caller prefixes with SKIZ_DIR. The output stream opens with append false, so an
     * earlier copy with the same name is overwritten. For example, display name "run.skiz" is
     * written to SKIZ_DIR/run.skiz.
     */
    private String copyUriToFile(Uri uri) throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        // A null stream from the resolver becomes IllegalArgumentException, which handleViewIntent
        // catches like an IOException.
        if (inputStream == null) {
            throw new IllegalArgumentException("URI must point to an attachment");
        }

        String filename = null;
        if ("content".equals(uri.getScheme())) {
            filename = queryDisplayName(getContentResolver(), uri);
        } else if ("file".equals(uri.getScheme())) {
            filename = uri.getPath();
        }

        if (filename != null) {
            // getName keeps only the last path part, so a name such as "a/b/run.skiz" becomes
            // "run.skiz" before the output path is built.
            filename = new File(filename).getName();
        }

        // This is a substring test, not an extension test, so "a.skiz.txt" passes. A missing name
        // or a name without ".skiz" throws IllegalArgumentException, which the caller turns into
        // the import failed dialog.
        if (filename == null || !filename.contains(".skiz")) {
            throw new IllegalArgumentException("URI must point to a valid attachment");
        }

        FileOutputStream outputStream = new FileOutputStream(CoreApplication.SKIZ_DIR + File.separator + filename, false);
        byte[] memoryBytes = new byte[4096];
        int bytesRead;
        // Copies in 4096-byte chunks and stops once read returns zero or less, which includes -1
        // at end of stream.
        while ((bytesRead = inputStream.read(memoryBytes)) > 0) {
            outputStream.write(memoryBytes, 0, bytesRead);
        }
        outputStream.close();
        inputStream.close();
        return filename;
    }

    /**
     * Reads the display name from the query's first row, and returns null when the cursor has no
     * DISPLAY_NAME column.
     */
    private static String queryDisplayName(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if(columnIndex >= 0)
        {
            return cursor.getString(columnIndex);
        }
        return null;
    }

    /**
     * Chooses the file by URI scheme: content is copied, file is used by path, and any other
     * scheme shows the failed dialog. A null URI does nothing, so the activity stays open on its
     * layout.
     */
    private void handleViewIntent() {
        Timber.d("Intent not null");
        Uri uri = getIntent().getData();
        if (uri != null) {
            String fileToImport;
            Timber.d("URI not null");
            if ("content".equals(uri.getScheme())) {
                try {
                    fileToImport = CoreApplication.SKIZ_DIR + File.separator + copyUriToFile(uri);
                } catch (IOException | IllegalArgumentException e) {
                    Timber.e(e, "Could not find URI SKIZ file: %s", uri);
                    showImportFailedDialog();
                    return;
                }
            } else if ("file".equals(uri.getScheme())) {
                // The file is not copied, so it is deleted after import only if isImportedFile
                // matches its path.
                fileToImport = uri.getPath();
            } else {
                showImportFailedDialog();
                return;
            }
            // A one-element list goes through the same importFiles path as a directory import and
            // gets the spinner dialog.
            List<File> files = new ArrayList<>();
            files.add(new File(fileToImport));
            importFiles(files);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any import starts, because importFiles passes the injected syncClient
        // and trackRepository to the observable.
        ImportActivityInjector.builder()
                .setModule(((SkiTracksApplication) CoreApplication.getAppContext()).getComponent())
                .build().inject(this);
        setContentView(R.layout.activity_import);

        // check if we are importing all from a directory
        Intent intent = getIntent();
        if (intent != null) {
            String actionString = intent.getAction();
            // Any action that does not contain this marker falls through to the single-URI path.
            if (actionString.contains("com.telrivik.skitrack.ImportTracksFromDirectory")) {
                List<File> skizFiles = findSkizFiles();
                if (skizFiles.size() == 0) {
                    showUnsupportedFileTypeDialog();
                } else {
                    importFiles(skizFiles);
                }
            } else {
                handleViewIntent();
            }
        }
    }

    /**
     * Side effect: every entry in IMPORT_SKIZ_DIR whose name lacks ".skiz" is deleted. The
     * returned files keep the order listFiles gives, and that order becomes the import order.
     */
    public List<File> findSkizFiles() {
        // only get files with .skiz in the name. clean up any that don't contain it
        File importDir = new File(CoreApplication.IMPORT_SKIZ_DIR);
        File[] fileArray = importDir.listFiles();
        List<File> files = new ArrayList<>();
        for (File file : fileArray) {
            // only include files that have .skiz in it
            if (file.getName().contains(".skiz")) {
                files.add(file);
            } else {
                file.delete();
            }
        }

        return files;
    }

    /**
     * One file gets an indeterminate spinner. Several files get a horizontal bar whose maximum is
     * the file count. The progress value starts at 0 and also serves as the index into files of
     * the file now being imported.
     */
    public void importFiles(List<File> files) {
        if (files.size() > 0) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.processing);
            progressDialog.setCancelable(false);
            if (files.size() > 1) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
            } else {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
            }
            progressDialog.setMessage("Importing " + files.get(0).getName());
            progressDialog.setMax(files.size());
            progressDialog.show();

            // A separate list that the observer shrinks as files finish. Retry and skip restart
            // with it, so for files [a,b,c] with b failing, it holds [b,c]. Retry imports [b,c],
            // and skip removes b and imports [c].
            final List<File> remainingFiles = new ArrayList<>(files);
            // The observable gets its own copy, so removals from remainingFiles never change the
            // list it iterates. Work runs on the io scheduler and callbacks on the main thread, so
            // the observer can update the dialog.
            SkizImportObservable.forFiles(new ArrayList<>(files), syncClient, trackRepository)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ImportObserver(this, files, progressDialog, remainingFiles));
        } else {
            showImportCompletedDialog();
        }
    }

    /**
     * Target of the injector built in onCreate.
     */
    interface Injector {
        void inject(ImportActivity importActivity);
    }
}
