/*
 * Imports a list of SKIZ files on subscription, one after another, and emits each stored track as
 * soon as its import ends. The first failure ends the stream with onError. Tracks from earlier
 * files stay stored, and later files are not attempted.
 */
package com.telrivik.skitracks.importexport.skiz;

import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposables;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class SkizImportObservable extends Observable<CCTrack> {

    private final List<File> files;
    private final LocalTrackStorage syncService;
    private final TrackReprocessor listener;

    private SkizImportObservable(List<File> files, LocalTrackStorage syncService, TrackReprocessor listener) {
        this.files = files;
        this.syncService = syncService;
        this.listener = listener;
    }

    public static SkizImportObservable forFiles(List<File> files, LocalTrackStorage syncService, TrackReprocessor listener) {
        return new SkizImportObservable(files, syncService, listener);
    }

    @Override
    protected void subscribeActual(Observer<? super CCTrack> observer) {
        // Disposing cannot stop the loop; it runs until every file is done or one fails.
        observer.onSubscribe(Disposables.empty());
        try {
            for (File file : files) {
                // A new importer is built for each file, because importTrack closes its zip.
                SKIZImporter importer = new SKIZImporter(file, syncService, listener);
                observer.onNext(importer.importTrack());
            }
        } catch (IOException | XmlPullParserException | SKIZImporter.SKIZImportException | RuntimeException e) {
            observer.onError(e);
            return;
        }
        // Called only when every file imported without error.
        observer.onComplete();
    }
}
