/*
 * Moves one track between the local store and a remote sync service, in both directions. The
 * constructor copies the track and the optional remote activity out of the SyncContext. sync
 * pushes local changes up, restoreTrack builds a new local track from the activity, and
 * updateTrack pulls remote changes into the existing track, all writing through TrackStore. sync
 * (unless the track is inactive) and updateTrack (through prepareTrack) call syncPhotos, which
 * matches, downloads and uploads photos. The activity field is shared state: sync creates it when
 * absent, and the photo calls read its remote id.
 */
package com.telrivik.skitracks.importexport.sync;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.telrivik.skitracks.App;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.dataobjects.CCTrackSegment;
import com.telrivik.skitracks.dataobjects.ConditionType;
import com.telrivik.skitracks.dataobjects.TrackPhoto;
import com.telrivik.skitracks.dataobjects.WeatherType;
import com.telrivik.skitracks.images.PhotoStorage;
import com.telrivik.skitracks.importexport.sync.model.PhotoSyncMapper;
import com.telrivik.skitracks.importexport.sync.model.SyncActivity;
import com.telrivik.skitracks.importexport.sync.model.SyncPhoto;
import com.telrivik.skitracks.importexport.sync.model.TrackJsonMapper;
import com.telrivik.skitracks.useradmin.AccountManager;
import com.telrivik.skitracks.utils.BitmapUtils;
import com.telrivik.skitracks.utils.UnitConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncHandler {
    private TrackStore trackStore;
    private SyncContext syncContext;
    /**
     * track and activity start as the context's values. sync may replace a null activity with one
     * built from the track, and later calls on this handler then see that activity.
     */
    private CCTrack track;
    private SyncActivity activity;
    private SyncApiClient apiClient;
    private final AccountManager userSession;

    private final SyncJsonConverter jsonConverter;
    private final TrackJsonMapper trackMapper;
    private final PhotoSyncMapper photoMapper;

    public SyncHandler(SyncContext context, TrackStore store, SyncApiClient apiClient, AccountManager session) {
        trackStore = store;
        this.apiClient = apiClient;
        syncContext = context;
        track = syncContext.track;
        activity = syncContext.activity;
        userSession = session;
        jsonConverter = new SyncJsonConverter();
        trackMapper = new TrackJsonMapper();
        photoMapper = new PhotoSyncMapper();
    }

    /**
     * Pushes the local track. An existing activity is first merged with the track; then either
     * only its properties are sent or the full track JSON is uploaded; finally photos are
     * reconciled and the track is marked synced. If the client or store throws, the track's
     * modified stamps stay set, because they are cleared only at the end.
     */
    public void sync() throws IOException, JSONException, SyncHandlerException {

        if (activity != null) {
            trackMapper.mergeActivity(activity, track);

            // An inactive track only has its properties pushed, with a version one above the
            // track's. The method then returns without sending data or photos.
            if (!track.active) {
                activity.setVersion(track.getVersion() + 1);
                apiClient.updateActivity(activity, userSession.getCurrentUser());
                track.setSyncState(activity.getSyncState());
                track.propertiesModifiedAt = null;
                trackStore.saveTrack(track);
                return;
            } else {
                // For an active track, the activity is overwritten from the track before the
                // upload decision below.
                trackMapper.applyTrack(activity, track);
            }
        } else {
            // A new activity needs a data timestamp. Stamping it with the current UTC time means
            // dataModifiedAt is never null on this path, so the choice below rests only on the
            // track version.
            if (track.dataModifiedAt == null) {
                track.dataModifiedAt = new DateTime(DateTimeZone.UTC);
            }
            activity = trackMapper.toActivity(track);
            // Falls back to the device's current time zone when the activity has none.
            if (activity.getTimeZone() == null) {
                activity.setTimeZone(CCTrack.timeZoneName(App.currentTimeZone()));
            }
            activity.setUserId(userSession.getCurrentUser().getUserId());
        }

        JSONObject formattedTrackPayload;
        // Sends properties only when no data change is recorded or the version is zero or
        // negative. For example, version 3 with dataModifiedAt set uploads everything, while
        // version 0 sends properties only.
        if (activity != null && (track.dataModifiedAt == null || track.getVersion() <= 0)) {
            g.a.b_2.a("Updating only properties");
            apiClient.updateActivity(activity, userSession.getCurrentUser());
        } else {
            g.a.b_2.a("Updating all activity data");
            // The JSON body comes from the track itself, while applyTrack and setDataModifiedAt
            // prepare the activity metadata sent with it.
            formattedTrackPayload = jsonConverter.toJson(track);

            trackMapper.applyTrack(activity, track);
            activity.setDataModifiedAt(track.dataModifiedAt);
            apiClient.uploadActivity(formattedTrackPayload, activity, userSession.getCurrentUser());
        }
        // Runs after the activity is sent. syncPhotos fetches server photos only if the activity
        // carries a remote id at that point.
        syncPhotos();

        // Bookkeeping after the calls above succeed. The remote id, state and syncedAt are taken
        // from the activity, and clearing both stamps leaves nothing pending.
        track.remoteId = activity.getRemoteId();
        track.setSyncState(activity.getSyncState());
        track.syncedAt = new DateTime(activity.getUpdatedAt());
        track.propertiesModifiedAt = null;
        track.dataModifiedAt = null;
        trackStore.saveTrack(track);
    }

    public SyncContext getSyncContext() {
        return syncContext;
    }

    /**
     * Creates a new local track for the remote activity. Its fields come from the activity, its
     * extras and metrics come from the downloaded JSON when there is any, and photos are
     * downloaded last. A null payload still gives a track with unknown weather and conditions,
     * included in the season, with empty metrics.
     */
    public void restoreTrack() throws JSONException, IOException, SyncHandlerException {
        CCTrack localTrack = trackMapper.toTrack(activity);
        JSONObject formattedTrackPayload = apiClient.downloadActivity(activity);

        // The new track starts with no modification time.
        localTrack.setModifiedAt((DateTime) null);

        if (formattedTrackPayload != null) {
            // Missing keys fall back to "unknown" and to true for season inclusion, the same
            // values the null-payload branch uses.
            localTrack.weather = WeatherType.fromString(formattedTrackPayload.optString("weather", "unknown"));
            localTrack.conditions = ConditionType.fromString(formattedTrackPayload.optString("conditions", "unknown"));
            localTrack.includeInSeason = formattedTrackPayload.optBoolean("includeinseason", true);

            // hasBarometer is only ever set here, never cleared; for example, a sensors array of
            // ["barometer"] sets it on its first entry.
            if (formattedTrackPayload.has("sensors")) {
                String sensor;
                JSONArray  sensorJSON = formattedTrackPayload.getJSONArray("sensors");
                for (int index = 0; index < sensorJSON.length(); index++) {
                    sensor = sensorJSON.getString(index);
                    if (sensor.equals("barometer")) {
                        localTrack.hasBarometer = true;
                    }
                }
            }
        } else {
            localTrack.weather = WeatherType.UNKNOWN;
            localTrack.conditions = ConditionType.UNKNOWN;
            localTrack.includeInSeason = true;
        }

        // Inserted before the metrics are built so that localTrack.getId() supplies the id used by
        // metrics.trackId and the photo tasks.
        trackStore.insertTrack(localTrack);

        CCTrackMetrics metrics = new CCTrackMetrics();
        metrics.trackId = localTrack.getId();

        if (formattedTrackPayload != null) {
            // Metrics and nodes are read only when the version is absent or equals 1; any other
            // version leaves the metrics empty. Once this branch runs, a missing "metrics" or
            // "nodes" key throws JSONException after the track has already been inserted.
            if (!formattedTrackPayload.has("version") || formattedTrackPayload.getInt("version") ==  1 ) {
                JSONObject metricsJSON = formattedTrackPayload.getJSONObject("metrics");
                jsonConverter.readMetrics(metrics, metricsJSON);

                localTrack.segment = new CCTrackSegment();
                // Points are loaded from the store for the just-inserted track before its nodes
                // are imported.
                localTrack.segment.setPoints(trackStore.loadPoints(localTrack));
                JSONArray nodes = formattedTrackPayload.getJSONArray("nodes");
                jsonConverter.importNodes(trackStore, nodes, localTrack);
            }
        }

        // Metrics are inserted on every path, whether empty or filled.
        trackStore.insertMetrics(metrics);

        localTrack.metrics = metrics;

        List<SyncPhoto> photos = apiClient.getPhotos(activity);

        // Each allowed photo is handled by a PhotoUploadTask run synchronously on this thread.
        // canDownloadPhotos is checked again for each photo.
        for (SyncPhoto photo: photos) {
            if (apiClient.canDownloadPhotos()) {
                new PhotoUploadTask(trackStore, apiClient, photo, localTrack.getId()).run();
            }
        }
    }

    /**
     * Reconciles the track's photos in three passes. It drops local records whose file is gone;
     * matches server photos to local ones, refreshing matches or downloading the unmatched; then
     * uploads each local photo left unmatched. For example, take three local records (one with a
     * missing file) and two server photos, one matching. One record is deleted, one is refreshed,
     * one server photo is downloaded and one local photo is uploaded.
     */
    public void syncPhotos() throws SyncHandlerException {
        List<SyncPhoto> serverPhotos = new ArrayList<>();
        // Without a remote id nothing is fetched, so every local photo whose file exists counts as
        // unmatched and is uploaded.
        if (activity != null && activity.getRemoteId() != null) {
            serverPhotos = apiClient.getPhotos(activity);
        }
        List<TrackPhoto> localPhotos = new ArrayList<>();
        if (track != null) {
            localPhotos.addAll(trackStore.getPhotos(track));
        }

        Iterator<TrackPhoto> it = localPhotos.iterator();
        while (it.hasNext()) {
            TrackPhoto physicalPhoto = it.next();
            // The iterator's remove lets the list shrink while it is walked; the record is also
            // deleted from the store.
            if (!trackStore.photoFileExists(physicalPhoto)) {
                trackStore.deletePhoto(physicalPhoto);
                it.remove();
                g.a.b_2.d("Photo doesn't exist: %d - %s", physicalPhoto.getId(), physicalPhoto.getFileName());
            }
        }

        for (SyncPhoto server: serverPhotos) {
            TrackPhoto physicalPhoto = PhotoMatcher.findLocalPhoto(server, localPhotos);

            if (physicalPhoto != null) {
                // Removing the match keeps it out of the upload pass below.
                localPhotos.remove(physicalPhoto);

                boolean changed = false;
                if (physicalPhoto.remoteId == null || !physicalPhoto.remoteId.equals(server.getRemoteId())) {
                    physicalPhoto.remoteId = server.getRemoteId();
                    changed = true;
                }

                DateTime dateTake = server.getDateTaken();
                DateTime dateModified = server.getDateModified();

                if (physicalPhoto.dateTaken == null || !physicalPhoto.dateTaken.equals(dateTake)) {
                    physicalPhoto.dateTaken = dateTake;
                    changed = true;
                }

                if (physicalPhoto.dateModified == null || !physicalPhoto.dateModified.equals(dateModified)) {
                    physicalPhoto.dateModified = dateModified;
                    changed = true;
                }

                // Saved only when some field differs, so unchanged photos cause no write.
                if (changed) {
                    trackStore.savePhoto(physicalPhoto);
                }
            } else {
                if (apiClient.canDownloadPhotos()) {
                    new PhotoUploadTask(trackStore, apiClient, server, track.getId()).run();
                }
            }
        }

        for (TrackPhoto physicalPhoto: localPhotos) {
            SyncPhoto sp = photoMapper.toSyncPhoto(activity, physicalPhoto);
            // Checked for each photo. A missing user aborts with UnauthenticatedUserException,
            // after earlier photos in this loop have already been uploaded and saved.
            if (userSession.getCurrentUser() == null) {
                throw  new UnauthenticatedUserException();
            }

            sp.setUserId(userSession.getCurrentUser().getUserId());

            String photoPath = physicalPhoto.getFileName();
            // Scaled down with a bound of 1280 before upload.
            Bitmap photoBitmap = BitmapUtils.scaleDown(1280, PhotoStorage.getInstance().loadBitmap(photoPath));

            try {
                String photoAbsPath = App.photoDirectory + File.separator + physicalPhoto.getFileName();
                // Orientation comes from the file's EXIF tags and is applied only when the angle
                // is positive. An IOException here is caught, so the photo is still uploaded,
                // unrotated.
                ExifInterface exif = new ExifInterface(photoAbsPath);

                int angle = UnitConverter.exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                if (angle > 0) {
                    photoBitmap = BitmapUtils.rotate(photoBitmap, angle);
                }
            } catch (IOException e) {
                g.a.b_2.a(e, "Could not apply EXIF information");
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Encoded as JPEG at quality 100 and held in memory as the upload body.
            photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            apiClient.uploadPhoto(stream.toByteArray(), sp, userSession.getCurrentUser());

            // Recycled only after compress has written the bytes to the stream, so the upload is
            // unaffected.
            photoBitmap.recycle();

            // After the upload call, the local record takes its remote id and dates from sp,
            // converted to UTC DateTimes.
            physicalPhoto.remoteId = sp.getRemoteId();
            physicalPhoto.dateModified = new DateTime(sp.getDateModified(), DateTimeZone.UTC);
            physicalPhoto.dateTaken = new DateTime(sp.getDateTaken(), DateTimeZone.UTC);

            trackStore.savePhoto(physicalPhoto);
        }

        // The upload loop removes nothing, so this holds exactly when at least one photo was
        // uploaded; the activity is then updated once.
        if (localPhotos.size() > 0) {
            apiClient.updateActivity(activity, userSession.getCurrentUser());
        }
    }

    /**
     * Pulls the remote activity into the existing track. prepareTrack copies properties and syncs
     * photos first. The full track JSON is then downloaded only if the photos or location changed,
     * or if the track has zero distance or zero duration.
     */
    public void updateTrack() throws IOException, JSONException, SyncHandlerException {

        boolean shouldFetch = false;

        prepareTrack();

        track.category = activity.getCategory();
        boolean photoMatched = PhotoMatcher.photosChanged(activity, track);
        boolean cityMatched = PhotoMatcher.locationChanged(activity, track);

        // Zero distance or zero duration forces a download; for example, a duration of 0 with a
        // non-zero distance still fetches.
        if (track.getStatistics().totalDistance == 0 || track.duration == 0) {
            shouldFetch = true;
        }

        if (photoMatched || cityMatched || shouldFetch) {
            try {
                // A metrics id of 0 triggers linking the metrics to the track, loading stored
                // metrics and saving them; a non-zero id leaves the metrics as they are.
                if (track.metrics.getId() == 0) {
                    track.metrics.trackId = track.getId();
                    track.metrics.copyFrom(trackStore.loadMetrics(track));
                    trackStore.saveMetrics(track.metrics);
                }

                // Likewise, a segment id of 0 loads the stored points and recomputes statistics
                // before the JSON is read.
                if (track.segment.getId() == 0) {
                    track.segment.trackId = track.getId();
                    track.segment.setPoints(trackStore.loadPoints(track));
                    track.segment.calculateStatistics();
                }


                JSONObject trackJSON = apiClient.downloadActivity(activity);

                if (trackJSON != null) {
                    jsonConverter.readTrack(track, trackJSON);

                    JSONArray nodes = trackJSON.getJSONArray("nodes");
                    // Nodes are replaced only when the downloaded set differs; the in-memory list
                    // is cleared before importing.
                    if (jsonConverter.nodesChanged(nodes, track)) {
                        track.getNodes().clear();
                        jsonConverter.importNodes(trackStore, nodes, track);
                    }
                }
                PhotoMatcher.updateLocation(track);
                // Set after readTrack, so the activity's duration is the value that gets saved.
                track.duration = activity.getDuration();
                trackStore.saveTrack(track);
            } catch (IOException | JSONException ex) {
                throw ex;
            }
        }
    }

    /**
     * Copies the activity's properties onto the track and saves it. Clearing both modified stamps
     * records the remote state as having no local edits, and a deleted activity makes the track
     * inactive. syncPhotos runs after the save.
     */
    public void prepareTrack() throws  SyncHandlerException {
        track.name = activity.getName();
        track.comment = activity.getComment();
        track.activityType = activity.getActivityType();
        track.location = activity.getLocation();

        track.propertiesModifiedAt = null;
        track.dataModifiedAt = null;
        track.timeZone = activity.getTimeZone();

        track.active = !activity.isDeleted();

        track.setSyncState(activity.getSyncState());

        trackStore.saveTrack(track);
        syncPhotos();
    }

    public static class SyncHandlerException extends Exception {
        public SyncHandlerException(String message) {
            super(message);
        }
    }

    public static class UnauthenticatedUserException extends SyncHandlerException {
        public UnauthenticatedUserException() {
            super("User not logged in");
        }
    }
}
