/*
 * Assigns a TrackDetailViewModelFactory to a StatisticsFragment's viewModelFactory field, with no
 * null check.
 */
package com.telrivik.skitracks.ui.history.detail;

public final class HistoryMembersInjector {
  public static void injectPresenter(StatisticsFragment instance, TrackDetailViewModel.TrackDetailViewModelFactory presenter) {
    instance.viewModelFactory = presenter;
  }
}
