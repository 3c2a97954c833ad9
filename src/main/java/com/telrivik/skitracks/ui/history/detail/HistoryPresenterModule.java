/*
 * Asks the given ViewModelFactoryProvider to create the track detail factory from settings and
 * local track storage, and throws NullPointerException if it returns null.
 */
package com.telrivik.skitracks.ui.history.detail;

import dagger.internal.Preconditions;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.settings.SettingsManager;

public final class HistoryPresenterModule {
  public static TrackDetailViewModel.TrackDetailViewModelFactory providePresenter(StatisticsFragment.ViewModelFactoryProvider instance, SettingsManager settings, LocalTrackStorage syncRepository) {
    return Preconditions.checkNotNull(instance.createViewModelFactory(settings, syncRepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
