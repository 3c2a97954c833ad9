/*
 * Lets the user share one track from a menu, either as an exported KMZ, GPX or SKIZ file or as a
 * set of JPEG images. setTrack stores the track and starts a storage permission gate, and only the
 * gate's callback opens the menu, so every menu path reads the track field set just before. File
 * shares run an exporter Observable on the io scheduler and pass the result to a chooser. Image
 * shares write a statistics card, an elevation profile, a terrain map with the route drawn on it
 * and the track's stored photos into the external cache, collecting their Uris in one shared list.
 * Each receiving app is then granted read access to each Uri.
 */
package com.telrivik.skitracks.importexport;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telrivik.googleterrain.CCGoogleStaticMap;
import com.telrivik.googleterrain.ImageSize;
import com.telrivik.googleterrain.LatLngBounds2;
import com.telrivik.googleterrain.MapPoint;
import com.telrivik.googleterrain.RouteOverlay;
import com.telrivik.graphs.ProfileGraph;
import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.database.TrackPhotoManager;
import com.telrivik.skitracks.importexport.skiz.SkizExportObservable;
import com.telrivik.skitracks.ui.history.detail.StatisticsFragment;
import com.telrivik.skitracks.utils.DurationFormatter;
import com.telrivik.skitracks.utils.FileUtils;
import com.telrivik.skitracks.utils.GeoUtils;
import com.telrivik.skitracks.utils.TimeFormats;
import com.telrivik.skitracks.utils.UnitConverter;
import com.telrivik.skitracks.utils.AppPreferences;
import com.telrivik.skitracks.utils.permission.ShareStoragePermission;

import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class TrackSharer {

    /**
     * Host activity, used for dialogs, strings, cache dirs, package queries, fragment lookup and
     * starting the share intents.
     */
    private AppCompatActivity activity;

    /**
     * Track being shared, replaced on every setTrack call and read by every share path; it is null
     * until setTrack runs.
     */
    private CCTrack track;

    private enum ShareFormat { KMZ, GPX, SKIZ }

    /**
     * Delays the share menu until storage permission is settled; the host must forward permission
     * results to it through onRequestPermissionsResult.
     */
    private ShareStoragePermission permissionGate;

    public TrackSharer(AppCompatActivity activity) {
        this.activity = activity;
        // The callback opens the menu and returns null because the callback type requires a return
        // value.
        permissionGate = new ShareStoragePermission(activity, activity, () -> {
            showShareOptions();
            return null;
        }, 633);
    }

    @SuppressLint ( "DefaultLocale" )
    private void shareFile (final ShareFormat format, final File outputFile) {

        // Size is bytes divided by 1024 twice, so a 3145728-byte file logs as 3.00MB.
        Timber.i("Sharing %s (%d) as %s. File Size: %.2fMB", track.getName(), track.getId(), format, (float)outputFile.length()/1024/1024);

        Intent intent = createShareIntent(format, outputFile);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_with)));
    }

    /**
     * Removes image files left from earlier image shares so the cache does not grow with every
     * share. A file that cannot be deleted is only logged, and deletion continues with the next
     * file.
     */
    private void deleteCachedImages () {
        File dir = activity.getExternalCacheDir();
        if (dir == null) return;
        for (File file : dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches names that start with "sharing" and end in ".jpeg", which is the shape
                // saveBitmapToCache gives the metrics, profile and map images, for example
                // sharingMap plus a finish time plus ".jpeg".
                return name.matches("sharing.*\\.jpeg");
            }
        })) {
            if (!file.delete()) {
                Timber.w("Can't remove %s", file.getAbsolutePath());
            }
        }
    }

    /**
     * Builds the menu labels in a fixed order, with Facebook first only when that app is
     * installed, so every later label shifts down by one when it is missing.
     */
    private void showShareOptions () {
        final boolean facebookInstalled = isPackageInstalled("com.facebook.katana");
        List<String> shareOptions = new ArrayList<>();
        if (facebookInstalled) shareOptions.add(activity.getString(R.string.facebook));
        shareOptions.add(activity.getString(R.string.photos));
        shareOptions.add(activity.getString(R.string.kmz));
        shareOptions.add(activity.getString(R.string.gpx));
        shareOptions.add(activity.getString(R.string.skiz));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.share)
                .setItems(shareOptions.toArray(new CharSequence[shareOptions.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is read against the list actually shown. With Facebook
                        // installed, 0 is Facebook, 1 is Photos, 2 is KMZ, 3 is GPX and 4 is SKIZ.
                        // Without it, 0 is Photos, 1 is KMZ, 2 is GPX and 3 is SKIZ, and index 4
                        // cannot occur.
                        switch (which) {
                            // When Facebook is installed this is the Facebook entry and the images
                            // go only to that app. Otherwise it is the Photos entry and the images
                            // go to a chooser.
                            case 0: shareTrackImages(facebookInstalled); break;
                            case 1:
                                if (facebookInstalled) {
                                    shareTrackImages(false);
                                } else {
                                    shareAsFile(ShareFormat.KMZ);
                                }
                                break;
                            case 2:
                                if (facebookInstalled) {
                                    shareAsFile(ShareFormat.KMZ);
                                } else {
                                    shareAsFile(ShareFormat.GPX);
                                }
                                break;
                            case 3:
                                if (facebookInstalled) {
                                    shareAsFile(ShareFormat.GPX);
                                } else {
                                    shareAsFile(ShareFormat.SKIZ);
                                }
                                break;
                            case 4: shareAsFile(ShareFormat.SKIZ); break;
                        }
                    }
                });
        AlertDialog shareAlert = builder.create();
        shareAlert.show();
    }

    /**
     * Order matters: the track must be stored before the gate starts, because a grant leads
     * straight to the menu and every option reads this field.
     */
    public void setTrack(CCTrack track) {
        this.track = track;
        permissionGate.start();
    }

    /** The host passes its permission results here, so a grant goes on to the share menu. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionGate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows a non-cancelable spinner while the chosen exporter builds the file. GPX and KMZ get
     * their own exporters, and any other format falls through to the SKIZ exporter.
     */
    private void shareAsFile(final ShareFormat format) {
        ProgressDialog progress = ProgressDialog.show(
                activity,
                activity.getString(R.string.processing),
                null,
                true
        );
        progress.setCancelable(false);

        Observable<File> file;
        if (format == ShareFormat.GPX) {
            file = GpxExporter.create(track);
        } else if (format == ShareFormat.KMZ) {
            file = KmzExporter.create(track);
        } else {
            file = SkizExportObservable.forTrack(track);
        }
        // The export runs on the io scheduler and its results arrive on the main thread, where the
        // chooser is started. Each emitted file is shared in onNext. The spinner is closed in
        // onComplete or in onError, which also shows an error toast.
        file
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(File file) {
                        shareFile(format, file);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Sharing track as: " + format);
                        Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                        progress.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        progress.dismiss();
                    }
                });
    }

    /**
     * The subject uses the time of sharing, not the track's own time, so sharing the same track
     * twice gives different subjects.
     */
    private String buildShareSubject() {
        DateTime dt = new DateTime();
        return track.getName() + " " + TimeFormats.formatDateTimeWithOffset(dt);
    }

    /**
     * Scans all installed applications for an exact package-name match, returning on the first
     * match and false when none is found.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = activity.getPackageManager();
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
        for (ApplicationInfo app : installedApps) {
            if (app.packageName.equals(packagename)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The connectivity check comes first because the map image needs an online static map. Without
     * a connection the method returns before cached files are deleted or the spinner is shown.
     */
    private void shareTrackImages(final boolean facebookOnly) {
        SkiTracksApplication skiTracksApplication = (SkiTracksApplication) CoreApplication.getAppContext();
        if (!skiTracksApplication.isNetworkConnected()) {
            Toast.makeText(activity, R.string.no_internet_try_later, Toast.LENGTH_LONG).show();
            return;
        }

        deleteCachedImages();

        final ProgressDialog progress = ProgressDialog.show(activity,
                activity.getString(R.string.processing),
                null,
                true,
                false
        );

        // The statistics bitmap is taken from the fragment registered under this tag. Its width
        // and height also size the profile graph, so the two images share dimensions.
        StatisticsFragment statisticsFragment = (StatisticsFragment)activity.getSupportFragmentManager().findFragmentByTag("historydisplay.statistics");
        Bitmap statisticsImage = statisticsFragment.observeUnitTitles();

        final int bitmapWidth = statisticsImage.getWidth();
        final int bitmapHeight = statisticsImage.getHeight();
        final ArrayList<Uri> uris = new ArrayList<>();

        // Save the metrics image to be shared
        File metricsFile = saveBitmapToCache(statisticsImage, "sharingMetrics" + track.getFinishTime());
        uris.add(TrackFileProvider.getUriForFile(activity, metricsFile));

        // Each task adds its image's Uri to uris and emits nothing
        Observable.just(statisticsImage)
            .concatWith(new ProfileImageTask(track, uris, bitmapWidth, bitmapHeight))
            .concatWith(new MapImageTask(track, uris))
            .concatWith(new PhotoUrisLoader(track, uris))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .toList()
            .ignoreElement()
            .subscribe(new CompletableObserver() {
                @Override
                public void onSubscribe(Disposable d) {}

                @Override
                public void onComplete() {
                    progress.dismiss();
                    sharePhotos(uris, facebookOnly);
                }

                @Override
                public void onError(Throwable e) {
                    int toastMessage;
                    // A missing connection while fetching the map gets the try-later message; any
                    // other failure gets the generic error message.
                    if (e instanceof CCGoogleStaticMap.NoInternetException) {
                        Timber.w(e, "Creating Google Static Map");
                        toastMessage = R.string.no_internet_try_later;
                    } else {
                        Timber.e(e, null);
                        toastMessage = R.string.error;
                    }
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
                    progress.dismiss();
                }
            });
    }

    /**
     * KMZ is the default in both the label and the MIME type, so any format other than GPX or SKIZ
     * is described and typed as KMZ.
     */
    private Intent createShareIntent (ShareFormat format, File outputFile) {
        String mimeType;
        String fileTypeDescription = activity.getString(R.string.kmz);
        if (format == ShareFormat.GPX) {
            fileTypeDescription = activity.getString(R.string.gpx);
            mimeType = "application/gpx+xml";
        } else if (format == ShareFormat.SKIZ) {
            fileTypeDescription = activity.getString(R.string.skiz);
            mimeType = "application/skiz";
        } else {
            mimeType = "application/vnd.google-earth.kmz";
        }

        Uri uriToSend = TrackFileProvider.getUriForFile(activity, outputFile);
        // The intent uses the multiple-send action even though its stream list holds one Uri, and
        // it carries the subject and the stats text.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putExtra(Intent.EXTRA_SUBJECT, buildShareSubject())
                .putExtra(Intent.EXTRA_TEXT, buildShareText(fileTypeDescription))
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(
                        Arrays.asList(uriToSend)
                ))
                .setType(mimeType);

        // Read access is granted after the intent is fully built, because the query in
        // grantUriReadAccess matches apps against the intent's type and action.
        grantUriReadAccess(intent, uriToSend);

        return intent;
    }

    /**
     * Grants read access to the file Uri for each package with an activity that resolves the
     * intent under MATCH_DEFAULT_ONLY, so whichever app is picked in the chooser can open it.
     */
    private void grantUriReadAccess(Intent intent, Uri uri) {
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Builds the message body from the track metrics. Speed, distance and drop are converted to
     * the unit system the user prefers, and the resulting strings are filled into a localized
     * format resource. Formatting uses the default locale, which is why the lint warning is
     * suppressed.
     */
    @SuppressLint ( "DefaultLocale" )
    private String buildShareText (String type) {
        double maxSpeed = track.getTrackMetrics().getMaxSpeed();
        double distance = track.getTrackMetrics().getDistance();
        double drop = track.getTrackMetrics().getVerticalLoss();
        double maxAltitude = track.getTrackMetrics().getMaxAltitude();

        String maxSpeedStr;
        String distanceStr;
        String dropStr;
        // Max altitude is formatted once with no decimals and does not go through the metric or
        // imperial branch below.
        String maxAltitudeStr = String.format("%.0f", maxAltitude);

        if (AppPreferences.isMetricUnits()) {
            // %.1f keeps one decimal place and %.0f keeps none, so a drop of 512.6 is printed as
            // 513 before its unit.
            maxSpeedStr = String.format("%.1f %s", UnitConverter.msToKmh(maxSpeed), activity.getString(R.string.kmh));
            distanceStr = String.format("%.1f %s", UnitConverter.metersToKilometers(distance), activity.getString(R.string.km));
            dropStr = String.format("%.0f %s", drop, activity.getString(R.string.m));
        } else {
            maxSpeedStr = String.format("%.1f %s", UnitConverter.metersPerSecondToMph(maxSpeed), activity.getString(R.string.mph_caps));
            distanceStr = String.format("%.1f %s", UnitConverter.metersToMiles(distance), activity.getString(R.string.mi));
            dropStr = String.format("%.0f %s", UnitConverter.metersToFeet(drop), activity.getString(R.string.ft));
        }

        // If the package lookup fails, the text still builds using version code 0 and the name
        // "unknown".
        int versionCode = 0;
        String versionName = "unknown";
        try {
            PackageInfo packageInfo = CoreApplication.getAppContext().getPackageManager()
                    .getPackageInfo(CoreApplication.getAppContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        }  catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Could not find info for package");
        }

        // Arguments follow this order: file type, version name, version code, device brand, model,
        // max speed, distance, drop, max altitude and duration. The format resource must expect
        // them in that order.
        return String.format(activity.getString(R.string.file_share_format), type, versionName, versionCode, Build.BRAND, Build.MODEL, maxSpeedStr, distanceStr, dropStr, maxAltitudeStr, DurationFormatter.formatDuration(track.getTrackMetrics().getDuration()));
    }

    /**
     * A plain share goes through a chooser. A Facebook-only share pins the intent to that package
     * and skips the chooser, and it quietly ignores the case where no matching activity exists.
     */
    private void sharePhotos(ArrayList<Uri> images, boolean facebookOnly) {
        Intent intent = createPhotosIntent(images);
        if (!facebookOnly) {
            Timber.i("Sharing photos");
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_with)));
        } else {
            try {
                Timber.i("Sharing photos to Facebook only");
                intent.setPackage("com.facebook.katana");
                activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                // Facebook is not installed...
            }
        }
    }

    /**
     * Sends all collected images as JPEGs in one intent and grants read access for each Uri to
     * each app that can receive it.
     */
    private Intent createPhotosIntent(ArrayList<Uri> images) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_SUBJECT, buildShareSubject());

        for (Uri image : images) {
            grantUriReadAccess(intent, image);
        }

        return intent;
    }

    /**
     * Writes the bitmap as a JPEG at quality 95 into the external cache, under a sanitized name of
     * the base name plus ".jpeg". It returns null when writing fails.
     */
    private File saveBitmapToCache (Bitmap bmp, final String baseName) {
        File imageFile = new File(activity.getExternalCacheDir(), FileUtils.sanitizeFileName(baseName + ".jpeg"));
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.close();
        } catch (IOException e) {
            Timber.e(e, "Could not save bitmap (%s) to cache", baseName);
            return null;
        }
        return imageFile;
    }

    /**
     * Custom Observable that renders the elevation profile at the given size, saves it to the
     * cache and appends its Uri to the shared list. It emits no bitmap and only signals
     * completion.
     */
    private class ProfileImageTask extends Observable<Bitmap> {
        private final CCTrack track;
        private final List<Uri> uris;
        private final int width;
        private final int height;

        ProfileImageTask(CCTrack track, List<Uri> uris, int width, int height) {
            this.track = track;
            this.uris = uris;
            this.width = width;
            this.height = height;
        }

        @Override
        protected void subscribeActual(Observer<? super Bitmap> observer) {
            // onSubscribe has to be called before any other signal; the empty disposable means
            // disposing this task has no effect.
            observer.onSubscribe(Disposables.empty());
            ProfileGraph profileGraph = new ProfileGraph(width, height);
            Bitmap profileImage = profileGraph.render(track);
            File profileFile = saveBitmapToCache(profileImage, "sharingProfile" + track.getFinishTime());
            uris.add(TrackFileProvider.getUriForFile(TrackSharer.this.activity, profileFile));
            observer.onComplete();
        }
    }

    /**
     * Custom Observable that fetches a 512 by 512 terrain static map covering the track's bounding
     * box and draws the route over it. It then saves the result and appends its Uri, emitting no
     * items.
     */
    private class MapImageTask extends Observable<Bitmap> {
        private final CCTrack track;
        private final List<Uri> uris;

        MapImageTask(CCTrack track, List<Uri> uris) {
            this.track = track;
            this.uris = uris;
        }

        @Override
        protected void subscribeActual(Observer<? super Bitmap> observer) {
            observer.onSubscribe(Disposables.empty());
            final List<CCTrackLocation> locations = track.getLocations();

            // A track with no locations adds no map image, but the task still completes so the
            // photo step and the share go ahead.
            if (locations.size() == 0) {
                observer.onComplete();
                return;
            }

            LatLngBounds2 bb = GeoUtils.boundingBox(locations);
            CCGoogleStaticMap map = CCGoogleStaticMap.create(new ImageSize(512.0F, 512.0F), bb, CCGoogleStaticMap.MapType.MAP_TYPE_TERRAIN);
            // Both the map fetch and the drawing are inside the try, so an IO failure or a missing
            // connection ends the whole chain through onError before any photo Uris are added.
            try {
                Bitmap mapImage = map.render();

                ArrayList<MapPoint> points = new ArrayList<>();
                for (CCTrackLocation location : locations) {
                    points.add(MapPoint.fromLocation(location));
                }
                RouteOverlay overlay = RouteOverlay.create(points);
                Bitmap image = overlay.draw(map, mapImage);
                File mapFile = saveBitmapToCache(image, "sharingMap" + track.getFinishTime());
                uris.add(TrackFileProvider.getUriForFile(TrackSharer.this.activity, mapFile));
                observer.onComplete();
            } catch (IOException | CCGoogleStaticMap.NoInternetException e) {
                observer.onError(e);
            }
        }
    }

    /**
     * Custom Observable that appends a Uri for each stored photo of the track, built from the
     * application's images directory and the photo's file name. It emits no items.
     */
    private class PhotoUrisLoader extends Observable<Bitmap> {
        private final CCTrack track;
        private final List<Uri> uris;

        PhotoUrisLoader(CCTrack track, List<Uri> uris) {
            this.track = track;
            this.uris = uris;
        }

        @Override
        protected void subscribeActual(Observer<? super Bitmap> observer) {
            observer.onSubscribe(Disposables.empty());
            ArrayList<CCTrackPhoto> trackPhotos = ((SkiTracksApplication)CoreApplication.getAppContext())
                    .getDataStore()
                    .loadPhotosForTrack(track);
            // The loaded list passes through the photo manager's missing-photo check before Uris
            // are built from it.
            TrackPhotoManager.getInstance().removeMissingPhotos(trackPhotos);
            for (CCTrackPhoto photo : trackPhotos) {
                uris.add(TrackFileProvider.getUriForFile(TrackSharer.this.activity, new File(CoreApplication.IMAGES_DIR + File.separator + photo.getImage())));
            }
            observer.onComplete();
        }
    }
}
