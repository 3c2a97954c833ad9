/*
 * Writes the track and recording view model factories into a StatisticsFragment's two fields;
 * neither setter checks for null, relying on TrackComponentImpl to pass factories it has just
 * built.
 */
package com.telrivik.skitracks.ui.main.track.statistics;

import com.telrivik.skitracks.ui.main.RecordingViewModel;

public final class TrackMembersInjector {
  public static void setTrackPresenter(StatisticsFragment instance, TrackViewModel.TrackViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  public static void setDisplayPresenter(StatisticsFragment instance, RecordingViewModel.ViewModelFactory recordingViewModelFactory) {
    instance.recordingViewModelFactory = recordingViewModelFactory;
  }
}
