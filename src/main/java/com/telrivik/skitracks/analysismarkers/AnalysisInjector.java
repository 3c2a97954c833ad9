/*
 * Builds the collaborators a TrackMapFragment needs and attaches them to it. A Builder collects a
 * section-factory module and an app component, and build() refuses to continue unless both are
 * set. attachTo then fetches each collaborator from the app component, rejects a null one, and
 * hands it to AnalysisFieldInjector. It finishes with a sections view-model factory assembled
 * through AnalysisSectionsProvider. Nothing is cached, so every attachTo call queries the
 * component again and creates a new SchedulerProvider and TrackReprocessor.
 */
package com.telrivik.skitracks.analysismarkers;

import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.TrackUpdater;
import com.telrivik.skitracks.recording.location.LocationSourceManager;
import com.telrivik.skitracks.settings.SettingsManager;
import com.telrivik.skitracks.ui.analysis.sections.SectionsViewModel;
import dagger.internal.Preconditions;
import app.scheduling.SchedulerProvider;

public final class AnalysisInjector implements TrackMapFragment.TrackAttachListener {

  public static AnalysisInjector.Builder builder() {
          return new AnalysisInjector.Builder();
  }

  /**
   * Creates a new TrackReprocessor from the component's track storage and track updater, once per
   * call, so each sections factory gets its own instance.
   */
  private TrackReprocessor buildTrackSource() {
          LocalTrackStorage trackStorage = this.appComponent.getLocalTrackStorage();
          Preconditions.checkNotNull(trackStorage, "Cannot return null from a non-@Nullable component method");
          TrackUpdater trackUpdater = this.appComponent.getTrackUpdater();
          Preconditions.checkNotNull(trackUpdater, "Cannot return null from a non-@Nullable component method");
          return new TrackReprocessor(trackStorage, trackUpdater);
  }

  /**
   * Asks the module for a sections factory using a new scheduler provider, the recording
   * controller, track storage and a new TrackReprocessor. AnalysisSectionsProvider throws if the
   * module returns null.
   */
  private SectionsViewModel.SectionsViewModelFactory buildSectionsPresenter() {
          TrackMapFragment.SectionFactory sectionFactory = this.module;
          // This SchedulerProvider is a separate object from the one injectFields puts into the
          // fragment directly.
          SchedulerProvider schedulerProvider = new SchedulerProvider();
          RecordingController recordingController = this.appComponent.getRecordingController();
          Preconditions.checkNotNull(recordingController, "Cannot return null from a non-@Nullable component method");
          LocalTrackStorage trackStorage = this.appComponent.getLocalTrackStorage();
          Preconditions.checkNotNull(trackStorage, "Cannot return null from a non-@Nullable component method");
          return AnalysisSectionsProvider.provideSectionsPresenter(sectionFactory, schedulerProvider, recordingController, trackStorage, this.buildTrackSource());
  }

  /**
   * Copies the builder's two values, which build() has already checked are both set.
   */
  private void initialize(AnalysisInjector.Builder builder) {
          this.appComponent = builder.appComponent;
          this.module = builder.module;
  }

  private AnalysisInjector(AnalysisInjector.Builder builder) {
          this.initialize(builder);
  }

  @Override
  public void attachTo(TrackMapFragment target) {
          // The object returned by injectFields is ignored because the fields are set on the
          // target in place.
          this.injectFields(target);
  }

  /**
   * Sets the fields in a fixed order: settings, track storage, recorder, track updater, scheduler,
   * location source, then sections factory. If a component getter returns null, its check throws
   * NullPointerException, and every field assigned before that point stays assigned.
   */
  private TrackMapFragment injectFields(TrackMapFragment instance) {
          SettingsManager settings = this.appComponent.getSettingsManager();
          Preconditions.checkNotNull(settings, "Cannot return null from a non-@Nullable component method");
          AnalysisFieldInjector.injectSettings(instance, settings);
          LocalTrackStorage trackStorage = this.appComponent.getLocalTrackStorage();
          Preconditions.checkNotNull(trackStorage, "Cannot return null from a non-@Nullable component method");
          AnalysisFieldInjector.injectTrackRepository(instance, trackStorage);
          RecordingController recordingController = this.appComponent.getRecordingController();
          Preconditions.checkNotNull(recordingController, "Cannot return null from a non-@Nullable component method");
          AnalysisFieldInjector.injectRecordingSource(instance, recordingController);
          TrackUpdater trackUpdater = this.appComponent.getTrackUpdater();
          Preconditions.checkNotNull(trackUpdater, "Cannot return null from a non-@Nullable component method");
          AnalysisFieldInjector.injectRecordingService(instance, trackUpdater);
          AnalysisFieldInjector.injectStatistics(instance, new SchedulerProvider());
          LocationSourceManager locationSourceManager = this.appComponent.getLocationSourceManager();
          Preconditions.checkNotNull(locationSourceManager, "Cannot return null from a non-@Nullable component method");
          AnalysisFieldInjector.injectRecordingState(instance, locationSourceManager);
          // Assigned last, and buildSectionsPresenter fetches the recording controller and track
          // storage from the component again rather than reusing the values above.
          AnalysisFieldInjector.injectSectionsPresenter(instance, this.buildSectionsPresenter());
          return instance;
  }

  private TrackMapFragment.SectionFactory module;
  private AppComponent appComponent;

  public static final class Builder {

          public AnalysisInjector.Builder setModule(TrackMapFragment.SectionFactory module) {
                  // A null argument throws NullPointerException here, before build() is ever
                  // reached.
                  this.module = Preconditions.checkNotNull(module);
                  return this;
          }

          public AnalysisInjector.Builder setAppComponent(AppComponent appComponent) {
                  this.appComponent = Preconditions.checkNotNull(appComponent);
                  return this;
          }

          /**
           * The module is checked first, so when both values are missing the error names the
           * section factory.
           */
          public TrackMapFragment.TrackAttachListener build() {
                  if (module == null)
                    throw new IllegalStateException(TrackMapFragment.SectionFactory.class.getCanonicalName() + " must be set");
                  if (appComponent == null)
                    throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
                  return new AnalysisInjector(this);
          }

          private TrackMapFragment.SectionFactory module;
          private AppComponent appComponent;

          /**
           * Private, so builders can only be obtained through AnalysisInjector.builder().
           */
          private Builder() {}
  }
}
