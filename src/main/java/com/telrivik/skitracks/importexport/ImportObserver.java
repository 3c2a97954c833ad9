/*
 * Follows the per-file import stream on the main thread and keeps the progress dialog in step. The
 * dialog's progress value doubles as the index into files, so the Nth track received is taken to
 * come from the Nth file. onNext deletes that file if it lies in the import folder, removes it
 * from the shared remainingFiles, and advances the index. onError offers Try again or Continue,
 * and both restart the import with remainingFiles. onComplete shows the completion dialog.
 */
package com.telrivik.skitracks.importexport;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import timber.log.Timber;

import java.io.File;
import java.util.List;

class ImportObserver implements Observer<CCTrack> {
    final ImportActivity activity;
    final List<File> files;
    final ProgressDialog progressDialog;
    final List<File> remainingFiles;

    ImportObserver(ImportActivity activity, List<File> files, ProgressDialog progressDialog, List<File> remainingFiles) {
        this.activity = activity;
        this.files = files;
        this.progressDialog = progressDialog;
        this.remainingFiles = remainingFiles;
    }

    @Override public void onSubscribe(Disposable disposable) {
    }

    @Override public void onNext(CCTrack track) {
        File fileImported = files.get(progressDialog.getProgress());
        if(ImportActivity.isImportedFile(fileImported)) {
            fileImported.delete();
        }
        remainingFiles.remove(fileImported);

        progressDialog.incrementProgressBy(1);
        // Math.min keeps the index in range after the last file. With 3 files the progress reaches
        // 3, and the message shows files[2].
        progressDialog.setMessage(files.get(Math.min(files.size() - 1, progressDialog.getProgress())).getName());
    }

    /**
     * The failing file is the one at the current progress index. The user can either import again
     * from that file or skip it and restart with the rest.
     */
    @Override public void onError(Throwable e) {
        // Progress is not reset here, so it still points at the failing file for the message and
        // for SkipClickListener.
        progressDialog.dismiss();
        Timber.e(e, "SKIZListImportObservable");
        new AlertDialog.Builder(activity)
                .setTitle(R.string.import_failed_title)
                .setMessage(String.format(activity.getString(R.string.could_not_import_format),
                        files.get(progressDialog.getProgress()).getName()))
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, new RetryClickListener(this))
                .setNegativeButton(R.string.continue_text, new SkipClickListener(this))
                .show();
    }

    @Override public void onComplete() {
        progressDialog.setMax(progressDialog.getMax());
        progressDialog.dismiss();
        activity.showImportCompletedDialog();
    }
}
