/*
 * Assigns the three package-private collaborators of a TrackPhotoManager, one static method per
 * field. Injection code can fill them without public setters; the class must stay in the same
 * package for those fields to be reachable.
 */
package com.telrivik.skitracks.database;

import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.location.LocationSourceManager;

public final class TrackPhotoManagerInjector {
  public static void injectRecordingManager(TrackPhotoManager instance, RecordingController recordingManager) {
    instance.recordingManager = recordingManager;
  }

  public static void injectLocationTracker(TrackPhotoManager instance, LocationSourceManager locationTracker) {
    instance.locationTracker = locationTracker;
  }

  public static void injectSyncManager(TrackPhotoManager instance, LocalTrackStorage syncManager) {
    instance.syncManager = syncManager;
  }
}
