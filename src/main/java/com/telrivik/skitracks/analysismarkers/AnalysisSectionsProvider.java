/*
 * Turns a TrackMapFragment.SectionFactory module and the given collaborators into a sections
 * view-model factory by delegating to the module's createSection method, and refuses a null
 * result.
 */
package com.telrivik.skitracks.analysismarkers;

import app.scheduling.SchedulerProvider;

import dagger.internal.Preconditions;

import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.ui.analysis.sections.SectionsViewModel;

public final class AnalysisSectionsProvider {

    public static SectionsViewModel.SectionsViewModelFactory provideSectionsPresenter(
            TrackMapFragment.SectionFactory module, SchedulerProvider schedulerProvider, RecordingController recordingController,
            LocalTrackStorage trackStorage, TrackReprocessor trackReprocessor) {
        SectionsViewModel.SectionsViewModelFactory sectionsFactory = module.createSection(schedulerProvider, recordingController, trackStorage, trackReprocessor);
        // A null from createSection throws NullPointerException here, so AnalysisInjector never
        // stores a null factory in the fragment.
        Preconditions.checkNotNull(sectionsFactory, "Cannot return null from a non-@Nullable @Provides method");
        return sectionsFactory;
    }

}
