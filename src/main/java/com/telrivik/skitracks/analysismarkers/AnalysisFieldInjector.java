/*
 * Copies collaborators into the fields of a TrackMapFragment, with one static setter per field, so
 * an injector can fill the fragment from outside. Each method makes a single assignment and checks
 * nothing. AnalysisInjector checks the values it fetches from its app component for null before
 * passing them here.
 */
package com.telrivik.skitracks.analysismarkers;

import app.scheduling.SchedulerProvider;

import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.TrackUpdater;
import com.telrivik.skitracks.recording.location.LocationSourceManager;
import com.telrivik.skitracks.settings.SettingsManager;
import com.telrivik.skitracks.ui.analysis.sections.SectionsViewModel;

public final class AnalysisFieldInjector {

  public static void injectSettings(TrackMapFragment instance, SettingsManager settings) {
          instance.settings = settings;
  }

  public static void injectTrackRepository(TrackMapFragment instance, LocalTrackStorage trackRepository) {
          instance.trackRepository = trackRepository;
  }

  public static void injectRecordingSource(TrackMapFragment instance, RecordingController recorder) {
          instance.recorder = recorder;
  }

  public static void injectRecordingService(TrackMapFragment instance, TrackUpdater recordingService) {
          instance.recordingService = recordingService;
  }

  /**
   * Despite the method name, this sets the fragment's scheduler provider, not any statistics
   * value.
   */
  public static void injectStatistics(TrackMapFragment instance, SchedulerProvider schedulerProvider) {
          instance.schedulerProvider = schedulerProvider;
  }

  /**
   * Stores the location source manager in the fragment's liveLocations field.
   */
  public static void injectRecordingState(TrackMapFragment instance, LocationSourceManager liveLocations) {
          instance.liveLocations = liveLocations;
  }

  public static void injectSectionsPresenter(TrackMapFragment instance, SectionsViewModel.SectionsViewModelFactory sectionFactory) {
          instance.sectionFactory = sectionFactory;
  }

}
