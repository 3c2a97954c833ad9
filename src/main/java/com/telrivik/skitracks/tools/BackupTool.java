/*
 * Backs up every history track into its own SKIZ file under the backup directory while a
 * horizontal progress dialog counts the finished tracks. The track list is read on the calling
 * thread. Each track's locations are then loaded and written on the computation scheduler, and
 * progress, errors and completion are delivered on the main thread. A write failure in any track
 * ends the stream, dismisses the dialog and shows an error alert.
 */
package com.telrivik.skitracks.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.importexport.skiz.SkizWriter;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public class BackupTool implements Tool {

    private final LocalTrackStorage syncManager;

    public BackupTool(final LocalTrackStorage syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public String name() {
        return CoreApplication.getAppContext().getResources().getString(R.string.backup_title);
    }

    @Override
    public String getDescription() {
        return CoreApplication.getAppContext().getResources().getString(R.string.backup_description);
    }

    public void run(final Context context, int viewId) {
        // Create the progress dialog
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setTitle(R.string.processing);
        progress.setIndeterminate(false);
        // The dialog cannot be dismissed by the user, so it stays on screen until onComplete or
        // onError closes it.
        progress.setCancelable(false);

        // Export all the tracks
        final List<CCTrack> tracks = syncManager.getHistoryTracks(true);
        // With no history tracks nothing happens: no directory, dialog or stream is created.
        if (tracks.size() > 0) {
            File dir = new File(CoreApplication.BACKUP_DIR);
            // Creates the backup directory and any missing parent directories before files are
            // written into it.
            dir.mkdirs();

            // Configure dialog
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The message starts with the first track's name and is moved forward in onNext.
            progress.setMessage(tracks.get(0).getName());
            progress.setMax(tracks.size());
            progress.show();

            // flatMap turns each track into an observable of one file or of an error. The track's
            // locations are loaded into its segment just before export.
            Observable<File> backupObservable = Observable.fromIterable((Iterable<? extends CCTrack>) tracks)
                    .flatMap(new Function<CCTrack, ObservableSource<? extends File>>() {
                        public ObservableSource<File> apply(CCTrack track) {
                            track.getTrackSegment().setLocations(syncManager.getTrackLocations(track));
                            return createSkizFile(track);
                        }
                    })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread());

            backupObservable.subscribe(new Observer<File>() {

                @Override
                public void onSubscribe(Disposable d) { }

                @Override
                public void onNext(File file) {
                    Timber.i("SKIZ created: %s", file.getName());
                    progress.incrementProgressBy(1);
                    // After n files, getProgress returns n, which indexes the next track's name.
                    // Math.min keeps the index in range after the last file; for example, with 3
                    // tracks the third onNext gives min(2, 3) = 2.
                    progress.setMessage(tracks.get(Math.min(tracks.size() - 1, progress.getProgress())).getName());
                }

                @Override
                public void onError(Throwable e) {
                    progress.dismiss();
                    Timber.e(e, "SKIZCreationObservable");
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.error).setMessage(R.string.import_failed_try_again)
                            .setCancelable(true).setPositiveButton(R.string.ok, null).show();
                }

                @Override
                public void onComplete() {
                    progress.setMax(progress.getMax());
                    progress.dismiss();
                }
            });
        }
    }

    /**
     * Turns the writer's checked IOException into an error notification, which reaches onError and
     * stops the backup.
     */
    private Observable<File> createSkizFile(CCTrack ccTrack) {
        try {
            return Observable.just(SkizWriter.exportTrack(ccTrack));
        } catch (IOException e) {
            return Observable.error(e);
        }
    }
}
