/*
 * Builds the SectionsViewModelFactory by handing the scheduler, recording controller, track
 * storage and reprocessor to the fragment's FactoryProvider.
 */
package com.telrivik.skitracks.ui.analysis.sections;

import app.scheduling.SchedulerProvider;

import static dagger.internal.Preconditions.checkNotNull;

import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.recording.RecordingController;

public final class AnalysisSectionsFragmentModuleProvidePresenterFactory {
    public static SectionsViewModel.SectionsViewModelFactory providePresenter(
            AnalysisSectionsFragment.FactoryProvider instance,
            SchedulerProvider appSchedulers,
            RecordingController recordingManager,
            LocalTrackStorage trackStore,
            TrackReprocessor trackReprocessor) {
        SectionsViewModel.SectionsViewModelFactory sectionsViewModelFactory = instance.createFactory(appSchedulers, recordingManager, trackStore, trackReprocessor);
        // If createFactory returns null, checkNotNull throws a NullPointerException with this
        // message, so a null factory is never injected into the fragment.
        return checkNotNull(sectionsViewModelFactory, "Cannot return null from a non-@Nullable @Provides method");
    }
}
