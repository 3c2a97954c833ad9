/*
 * Static setters that write an injected LocalTrackStorage and TrackReprocessor straight into
 * ImportActivity's fields, so those fields must be reachable from this package.
 */
package com.telrivik.skitracks.importexport;

import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

public final class ImportActivityMembersInjector {
  public static void injectSyncManager(final ImportActivity instance,
      final LocalTrackStorage syncClient) {
    instance.syncClient = syncClient;
  }

  public static void injectSyncCoordinator(final ImportActivity instance,
      final TrackReprocessor trackRepository) {
    instance.trackRepository = trackRepository;
  }
}
