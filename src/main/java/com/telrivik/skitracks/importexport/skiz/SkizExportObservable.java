/*
 * Wraps a SKIZ export as an RxJava Observable. Each subscription writes the track to the path from
 * SkizWriter.finalFile, emits that file once and then completes. The work runs synchronously on
 * the subscribing thread, and raw track files are included only when the raw-data preference is
 * on.
 */
package com.telrivik.skitracks.importexport.skiz;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.utils.AppPreferences;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposables;

import java.io.File;
import java.io.IOException;

public class SkizExportObservable extends Observable<File> {

    private final CCTrack track;
    private final File file;

    SkizExportObservable(CCTrack track, File file) {
        this.track = track;
        this.file = file;
    }

    public static Observable<File> forTrack(CCTrack track) {
        return new SkizExportObservable(track, SkizWriter.finalFile(track));
    }

    @Override
    protected void subscribeActual(Observer<? super File> observer) {
        // The empty disposable means that disposing does not interrupt a write in progress.
        observer.onSubscribe(Disposables.empty());
        try {
            SkizWriter writer = new SkizWriter(track, file);
            writer.writeTrackXml();
            writer.writeNodes();
            writer.writeSegments();
            writer.writePhotos();
            if (AppPreferences.isRawDataOutputEnabled(CoreApplication.getAppContext())) {
                writer.writeTrackFiles();
            }
            // finish closes the zip and returns the file. Only IOException is passed to onError;
            // other exceptions escape subscribeActual.
            observer.onNext(writer.finish());
        } catch (IOException e) {
            observer.onError(e);
            return;
        }
        // Runs only after a successful write, so subscribers receive either error or completion.
        observer.onComplete();
    }
}
