/*
 * Injects a MainActivity when it calls onAttached, using only an AppComponent supplied through the
 * builder. injectMainActivity builds a RecordingViewModel factory from the location source manager
 * and the recording controller. It builds a MainViewModel factory from the track photo manager,
 * the user service, the recording controller and a new SkizTrackImporter. It then sets those
 * factories, plus the user service, battery monitor and recording controller, through
 * MainActivityMembersInjector. Each AppComponent getter result passes through
 * Preconditions.checkNotNull, which throws NullPointerException on null.
 */
package com.telrivik.skitracks.ui.main;

import dagger.internal.Preconditions;
import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.importexport.skiz.SkizTrackImporter;

public final class MainComponentImpl implements MainActivity.MainActivityListener {
  private AppComponent appComponent;

  public static MainComponentBuilder builder() {
    return new MainComponentBuilder();
  }

  /**
   * A new factory is built on every onAttached call rather than being kept in a field.
   */
  private RecordingViewModel.ViewModelFactory provideRecordingPresenter() {
    return new RecordingViewModel.ViewModelFactory(Preconditions.checkNotNull(appComponent.getLocationSourceManager(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(appComponent.getRecordingController(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * The SkizTrackImporter is created here with no arguments, so each MainViewModel factory gets
   * its own importer.
   */
  private MainViewModel.ViewModelFactory provideImportPresenter() {
    return new MainViewModel.ViewModelFactory(Preconditions.checkNotNull(appComponent.getTrackPhotoManager(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(appComponent.getUserService(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(appComponent.getRecordingController(), "Cannot return null from a non-@Nullable component method"), new SkizTrackImporter());
  }

  private MainComponentImpl(MainComponentBuilder builder) {
    setFields(builder);
  }

  private void setFields(MainComponentBuilder builder) {
    this.appComponent = builder.appComponent;
  }

  @Override
  public void onAttached(MainActivity mainActivity) {
    injectMainActivity(mainActivity);
  }

  /**
   * getRecordingController is called three times per injection: once for each factory and once for
   * the activity field.
   */
  private MainActivity injectMainActivity(MainActivity instance) {
    MainActivityMembersInjector.setRecordingPresenter(instance, provideRecordingPresenter());
    MainActivityMembersInjector.setImportPresenter(instance, provideImportPresenter());
    MainActivityMembersInjector.setOnboardingManager(instance, Preconditions.checkNotNull(appComponent.getUserService(), "Cannot return null from a non-@Nullable component method"));
    MainActivityMembersInjector.setBatteryMonitor(instance, Preconditions.checkNotNull(appComponent.getBatteryMonitor(), "Cannot return null from a non-@Nullable component method"));
    MainActivityMembersInjector.setRecordingManager(instance, Preconditions.checkNotNull(appComponent.getRecordingController(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  public static final class MainComponentBuilder {
    private AppComponent appComponent;

    private MainComponentBuilder() {
    }

    /**
     * Throws IllegalStateException if setAppComponent was never called.
     */
    public MainActivity.MainActivityListener build() {
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }

      return new MainComponentImpl(this);
    }

    public MainComponentBuilder setAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
