package com.telrivik.skitracks.ui.history.detail;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.settings.SettingsManager;

public final class HistoryPresenterModule implements Factory<TrackDetailViewModel.TrackDetailViewModelFactory> {
  /**
   * Delegates creation to the module instance; a null result from createPresenter throws instead
   * of reaching the activity.
   */
  public static TrackDetailViewModel.TrackDetailViewModelFactory providePresenter(HistoryActivity.PresenterModule instance, SettingsManager settings, LocalTrackStorage syncRepository) {
    return Preconditions.checkNotNull(instance.createPresenter(settings, syncRepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
