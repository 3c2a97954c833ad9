/*
 * Writes one track to a GPX 1.1 file and delivers that file through RxJava. Nothing happens until
 * subscription. subscribeActual then builds the output as a list of strings: a header with the
 * metadata and bounds, trackpoint chunks of up to 1000 points each, and a closing footer. It
 * writes them in order to a path derived from the track name. On success it emits that File and
 * completes; on an IOException it emits only an error.
 */
package com.telrivik.skitracks.importexport;

import android.content.pm.PackageManager;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.utils.FileUtils;
import com.telrivik.skitracks.utils.TimeFormats;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposables;

import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GpxExporter extends Observable<File> {

    private CCTrack track;

    public GpxExporter(CCTrack track){
        this.track = track;
    }

    /**
     * The Observable is cold, so every subscription runs the whole export again and rewrites the
     * same file.
     */
    public static Observable<File> create(CCTrack track){
        return new GpxExporter(track);
    }

    @Override
    protected void subscribeActual(Observer<? super File> observer) {
        // The empty Disposable means disposing cannot stop the export. All the work below runs
        // synchronously on the thread that subscribes.
        observer.onSubscribe(Disposables.empty());

        Timber.d("Creating GPX String for Track:" + track.getName());

        int maxPointsInNode = 1000;
        int points = 0;
        // Two tracks whose names sanitize to the same string map to one path, and FileOutputStream
        // truncates any existing file there.
        String absolutePath = CoreApplication.GPX_DIR + File.separator + FileUtils.sanitizeFileName(track.getName());
        absolutePath = absolutePath.concat(".gpx");
        // The replace acts on the whole path, directory included. Any space left after sanitizing
        // is dropped, so "Morning Run" ends as "MorningRun.gpx".
        absolutePath = absolutePath.replace(" ", ""); //Remove all spaces if there are any.

        // Index use below: [0] is the minimum latitude, [1] the maximum latitude, [2] the minimum
        // longitude and [3] the maximum longitude.
        double[] mapbounds = TrackBounds.computeBounds(track);

        ArrayList<String> lines = new ArrayList<>();

        // Stays 0 when the package lookup fails, so the creator attribute reads "(0)" rather than
        // aborting the export.
        int versionCode = 0;
        try {
            versionCode = CoreApplication.getAppContext().getPackageManager().getPackageInfo(CoreApplication.getAppContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Could not find info for package");
        }

        // The metadata time is the export moment in the device's default zone. Trackpoint times
        // use the track's own offset instead. The track name is escaped because it is free text.
        lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n" +
                "<gpx creator=\"Ski Tracks - Android (" + versionCode + ")\" version=\"1.1\"\n" +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n" +
                "<metadata>\n" +
                "<link href=\"http://www.vendor.example\">\n" +
                "<text>Vendor Company</text>\n" +
                "</link>\n" +
                "<time>" + TimeFormats.formatIsoTimestamp(System.currentTimeMillis(), TimeZone.getDefault()) + "</time>\n" +
                "<bounds maxlat=\"" + mapbounds[1] + "\" maxlon=\"" + mapbounds[3] + "\" minlat=\"" + mapbounds[0] + "\" minlon=\"" + mapbounds[2] + "\" />\n" +
                "</metadata>\n" +
                "<trk>\n" +
                "<name>" + TrackXmlEncoder.escapeXml(track.getName()) + "</name>\n" +
                "<trkseg>\n");

        // Null between chunks, so a new builder is created only when a point actually arrives.
        StringBuilder currentTrkSeg = null;

        List<CCTrackLocation> theSegment = track.getTrackSegment().getLocations();

        List<CCTrackLocation> locations = new ArrayList<>();
        for (CCTrackLocation loc : theSegment) {
            // Inclusive on both ends: a point stamped exactly at the start or finish date is
            // exported.
            if (loc.getTimestamp() >= track.getStartDate() && loc.getTimestamp() <= track.getFinishDate()) {
                locations.add(loc);
            }
        }

        int portion = locations.size() / 100 * 10;
        int[] ten = new int[10];
        for (int i = 0; i < 10; i++) {
            ten[i] = portion * i;
        }
        for (CCTrackLocation location : locations) {
            if (location.getTimestamp() < track.getStartDate() || location.getTimestamp() > track.getFinishDate()) {
                continue;
            }

            if (currentTrkSeg == null) {
                currentTrkSeg = new StringBuilder();
            }
            // The tz value is in seconds and is turned into a fixed offset in milliseconds; -18000
            // gives a -05:00 suffix on each time.
            currentTrkSeg.append("<trkpt lat=\"" + location.getLatitude() + "\" lon=\"" + location.getLongitude() + "\">\n" +
                    "<ele>" + location.getAltitude() + "</ele>\n" +
                    "<time>" + new DateTime((long) location.getTimestamp() * 1000, DateTimeZone.forOffsetMillis(track.getTz() * 1000)).toString() + "</time>" +
                    "</trkpt>\n");

            points++;
            // Flushing every 1000 points keeps each builder bounded. For 2500 points the list ends
            // up holding the header, two full chunks, the 500-point remainder added below, and the
            // footer, which is five strings.
            if (points >= maxPointsInNode) {
                lines.add(currentTrkSeg.toString());
                currentTrkSeg = null;
                points = 0;
            }
        }

        // Picks up the last partial chunk. When the point count is an exact multiple of 1000 this
        // is already null, and nothing is added.
        if(currentTrkSeg != null){
            lines.add(currentTrkSeg.toString());
        }

        lines.add("</trkseg>\n" +
                "</trk>\n" +
                "</gpx>\n");

        // Strings are written in list order and each is encoded as UTF-8, which matches the
        // encoding declared in the header.
        try {
            FileOutputStream outputStream = new FileOutputStream(new File(absolutePath));

            if (lines.size() > 0) {
                for(String line:lines) {
                    outputStream.write(line.getBytes("UTF-8"));
                }
            }
            outputStream.close();


        }catch (IOException ex){
            // A failed open or write ends the stream with the error, and no File is emitted.
            observer.onError(ex);
            return;
        }

        File f = new File(absolutePath);

        // Exactly one item, the File at the computed path, is emitted before completion.
        observer.onNext(f);
        observer.onComplete();
    }
}
