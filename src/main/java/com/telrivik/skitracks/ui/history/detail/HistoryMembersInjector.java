package com.telrivik.skitracks.ui.history.detail;

import dagger.MembersInjector;

public final class HistoryMembersInjector implements MembersInjector<HistoryActivity> {
  /**
   * Writes the field directly, so it must be visible from this package; it overwrites any earlier
   * value.
   */
  public static void injectPresenter(HistoryActivity instance, TrackDetailViewModel.TrackDetailViewModelFactory presenter) {
    instance.presenter = presenter;
  }
}
