/*
 * Builds the app-wide object graph from one AppModule and serves it through the AppComponent
 * getters and inject methods. initialize wires factories together in dependency order; most
 * services sit behind Dagger DoubleCheck providers, which create their object on the first get()
 * and then always return that same object, so nothing heavy is built until first use. SyncPlanner,
 * TrackNamer, TrackReprocessor, WorkScheduler and ParseActivitySync are not cached; the private
 * create methods build fresh ones on each request. Callers obtain the component through Builder,
 * calling setModule and then build.
 */
package com.telrivik.skitracks.di.component;

import android.content.Context;

import com.telrivik.skitracks.AppInjector;
import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.CrashReporter;
import com.telrivik.skitracks.about.AboutActivity;
import com.telrivik.skitracks.about.AboutActivityMembersInjector;
import com.telrivik.skitracks.appwear.WearSync;
import com.telrivik.skitracks.appwear.WearSyncFactory;
import com.telrivik.skitracks.database.TrackPhotoManager;
import com.telrivik.skitracks.database.TrackPhotoManagerInjector;
import com.telrivik.skitracks.di.providers.AppContextFactory;
import com.telrivik.skitracks.di.providers.AppModule;
import com.telrivik.skitracks.di.providers.SkiSectionDetectorFactory;
import com.telrivik.skitracks.di.providers.SectionDetectorFactory;
import com.telrivik.skitracks.di.providers.UserServiceFactory;
import com.telrivik.skitracks.di.providers.TrackUpdaterFactory;
import com.telrivik.skitracks.di.providers.RecordingManagerFactory;
import com.telrivik.skitracks.di.providers.PairedDeviceStoreFactory;
import com.telrivik.skitracks.di.providers.LocalTrackStorageFactory;
import com.telrivik.skitracks.di.providers.TrackPhotoManagerFactory;
import com.telrivik.skitracks.di.providers.CrashReporterFactory;
import com.telrivik.skitracks.history.HistorySelectionActivity;
import com.telrivik.skitracks.history.HistorySelectionActivity_MembersInjector;
import com.telrivik.skitracks.history.seasonlist.SeasonPickerFragment;
import com.telrivik.skitracks.history.seasonlist.SeasonPickerFragmentMembersInjector;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.importexport.sync.SyncPlanner;
import com.telrivik.skitracks.importexport.sync.TrackJsonMapper;
import com.telrivik.skitracks.importexport.sync.parse.CurrentUserProvider;
import com.telrivik.skitracks.importexport.sync.parse.ParseActivitySync;
import com.telrivik.skitracks.importexport.sync.parse.PhotoDownloader;
import com.telrivik.skitracks.importexport.sync.parse.PhotoEncoder;
import com.telrivik.skitracks.importexport.sync.parse.mapper.ParseActivityMapper;
import com.telrivik.skitracks.notification.NotificationHelperFactory;
import com.telrivik.skitracks.notification.NotificationHelper;
import com.telrivik.skitracks.onboarding.FacebookProfilePictureService;
import com.telrivik.skitracks.onboarding.FacebookProfilePictureService_MembersInjector;
import com.telrivik.skitracks.onboarding.UserOnboardingActivity;
import com.telrivik.skitracks.onboarding.UserOnboardingActivity_MembersInjector;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.pairing.PairedDeviceStore;
import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.recording.BatteryMonitor;
import com.telrivik.skitracks.recording.BatteryMonitor_Factory;
import com.telrivik.skitracks.recording.LocationTrackingService;
import com.telrivik.skitracks.recording.LocationTrackingService_MembersInjector;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.TrackUpdater;
import com.telrivik.skitracks.recording.TrackRecorder_Factory;
import com.telrivik.skitracks.recording.location.LocationSourceManager;
import com.telrivik.skitracks.recording.location.LocationSourceManagerFactory;
import com.telrivik.skitracks.recording.lifecycle.RecordingLifecycleControllerFactory;
import com.telrivik.skitracks.settings.SettingsManager;
import com.telrivik.skitracks.settings.SettingsProviderFactory;
import com.telrivik.skitracks.utils.TrackNamerFactory;
import com.telrivik.skitracks.utils.UserAgentProviderFactory;
import com.telrivik.skitracks.utils.TrackNamer;
import com.telrivik.skitracks.work.WorkScheduler;
import com.telrivik.skitracks.work.WorkSchedulerFactory;

import app.scheduling.SchedulerProvider_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppComponentImpl implements AppComponent {
  /**
   * Kept for the create methods and getContext, which read the Context from the module through a
   * static call instead of a factory.
   */
  private AppModule appModule;

  /**
   * Cached UserService; shared by getUserService and by most inject methods, so every injected
   * screen sees the same user state.
   */
  private Provider<UserService> onboardingProvider;

  /**
   * Cached LocalTrackStorage; also fed into backupTaskFactory and the recording controller, and
   * read by the create methods through getLocalTrackStorage.
   */
  private Provider<LocalTrackStorage> syncRepositoryProvider;

  /**
   * Unscoped, so each use asks the module for the Context again; passed into most other factories.
   */
  private AppContextFactory appContextFactory;

  private Provider<CrashReporter> crashReporterProvider;

  /**
   * Feeds both section detector factories below, so they share one way of building it.
   */
  private RecordingLifecycleControllerFactory skiRunCompletedReceiverFactory;

  private SectionDetectorFactory liftSectionsFactory;

  private SkiSectionDetectorFactory descentSectionsFactory;

  /**
   * Combines the lift and descent section factories; not cached itself, only the TrackUpdater
   * built from it is.
   */
  private TrackRecorder_Factory trackingProcessorFactory;

  private Provider<TrackUpdater> trackUpdaterProvider;

  private UserAgentProviderFactory contextFactory;

  private TrackNamerFactory backupTaskFactory;

  private Provider<LocationSourceManager> locationSourceManagerProvider;

  private Provider<SettingsManager> settingsManagerProvider;

  private WorkSchedulerFactory workSchedulerFactory;

  /**
   * Cached RecordingController; WearSync, NotificationHelper, LocationTrackingService and
   * TrackPhotoManager all receive this same provider's object.
   */
  private Provider<RecordingController> recordingControllerProvider;

  private Provider<WearSync> wearSyncProvider;

  private Provider<NotificationHelper> notificationHelperProvider;

  private Provider<BatteryMonitor> batteryMonitorProvider;

  private Provider<PairedDeviceStore> pairedDeviceStoreProvider;

  private Provider<TrackPhotoManager> trackPhotoManagerProvider;

  /**
   * Private so the only way in is Builder.build, which has already checked that the module is set.
   */
  private AppComponentImpl(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each factory receives references to fields assigned earlier, so moving a line
   * above the fields it reads would pass null into that factory. For example crashReporterProvider
   * needs appContextFactory and onboardingProvider, and recordingControllerProvider needs nine
   * inputs set above it. Assigning providers does not create the services; that waits for the
   * first get().
   */
  private void initialize(Builder builder) {
    this.onboardingProvider = DoubleCheck.provider(UserServiceFactory.create(builder.appModule));
    this.syncRepositoryProvider = DoubleCheck.provider(LocalTrackStorageFactory.create(builder.appModule));
    this.appModule = builder.appModule;
    this.appContextFactory = AppContextFactory.create(builder.appModule);
    this.crashReporterProvider =
        DoubleCheck.provider(CrashReporterFactory.create(builder.appModule, appContextFactory, onboardingProvider));
    this.skiRunCompletedReceiverFactory = RecordingLifecycleControllerFactory.create(appContextFactory);
    this.liftSectionsFactory =
        SectionDetectorFactory.create(builder.appModule, appContextFactory, skiRunCompletedReceiverFactory);
    this.descentSectionsFactory =
        SkiSectionDetectorFactory.create(builder.appModule, appContextFactory, skiRunCompletedReceiverFactory);
    this.trackingProcessorFactory = TrackRecorder_Factory.create(liftSectionsFactory, descentSectionsFactory);
    this.trackUpdaterProvider =
        DoubleCheck.provider(TrackUpdaterFactory.create(builder.appModule, trackingProcessorFactory));
    this.contextFactory = UserAgentProviderFactory.create(appContextFactory);
    this.backupTaskFactory = TrackNamerFactory.create(appContextFactory, syncRepositoryProvider);
    // Takes no module or other input, unlike the other factories here.
    this.locationSourceManagerProvider = DoubleCheck.provider(LocationSourceManagerFactory.getInstance());
    this.settingsManagerProvider = DoubleCheck.provider(SettingsProviderFactory.create(appContextFactory));
    this.workSchedulerFactory = WorkSchedulerFactory.create(appContextFactory);
    // SchedulerProvider_Factory.create() is built inline and not stored in a field, so it reaches
    // only the recording controller.
    this.recordingControllerProvider =
        DoubleCheck.provider(RecordingManagerFactory.create(builder.appModule, syncRepositoryProvider,
            trackUpdaterProvider, SchedulerProvider_Factory.create(), contextFactory, backupTaskFactory,
            locationSourceManagerProvider, settingsManagerProvider, workSchedulerFactory));
    // WearSync and NotificationHelper take the same providers as LocationTrackingService, so they
    // work with the one shared RecordingController and LocationSourceManager.
    this.wearSyncProvider =
        DoubleCheck.provider(WearSyncFactory.create(recordingControllerProvider, locationSourceManagerProvider));
    this.notificationHelperProvider =
        DoubleCheck.provider(NotificationHelperFactory.create(appContextFactory, recordingControllerProvider));
    // BatteryMonitor depends on notificationHelperProvider, which in turn was given
    // recordingControllerProvider.
    this.batteryMonitorProvider = DoubleCheck.provider(BatteryMonitor_Factory.create(notificationHelperProvider));
    this.pairedDeviceStoreProvider = DoubleCheck.provider(PairedDeviceStoreFactory.create(builder.appModule));
    this.trackPhotoManagerProvider = DoubleCheck.provider(TrackPhotoManagerFactory.create(builder.appModule));
  }

  /**
   * Every call builds a new ParseActivitySync with its own mappers, user provider and photo
   * encoder; nothing here is shared or cached.
   */
  private ParseActivitySync createTrackerHelper() {
    return new ParseActivitySync(new TrackJsonMapper(), new ParseActivityMapper(), new CurrentUserProvider(), new PhotoEncoder());
  }

  /**
   * Builds a new SyncPlanner per call, mixing the cached LocalTrackStorage with fresh helpers.
   * Separate CurrentUserProvider, ParseActivityMapper and TrackJsonMapper instances go to the
   * planner and to the ParseActivitySync inside it, and a new TrackReprocessor takes the cached
   * TrackUpdater.
   */
  private SyncPlanner createBackupService() {
    return new SyncPlanner(getLocalTrackStorage(), createTrackerHelper(), createTrackReprocessor(), new CurrentUserProvider(), new ParseActivityMapper(), new TrackJsonMapper(), new PhotoDownloader());
  }

  /**
   * Used only by injectCoreApplication; builds a new TrackNamer from the module's Context and the
   * cached LocalTrackStorage, apart from backupTaskFactory, which the recording controller uses.
   */
  private TrackNamer createTrackNamer() {
    return new TrackNamer(AppContextFactory.provideContext(appModule), getLocalTrackStorage());
  }

  /**
   * New on each call, but both of its inputs are the cached storage and updater, so different
   * reprocessors act on the same shared objects.
   */
  private TrackReprocessor createTrackReprocessor() {
    return new TrackReprocessor(getLocalTrackStorage(), getTrackUpdater());
  }

  /**
   * Each injected screen gets its own WorkScheduler; HistorySelectionActivity and
   * SeasonPickerFragment do not share one.
   */
  private WorkScheduler createWorkScheduler() {
    return new WorkScheduler(AppContextFactory.provideContext(appModule));
  }

  @Override
  public Context getContext() {
    // Goes through the module directly rather than appContextFactory; both read the same
    // AppModule.
    return AppContextFactory.provideContext(appModule);
  }

  @Override
  public BatteryMonitor getBatteryMonitor() {
    return batteryMonitorProvider.get();
  }

  @Override
  public RecordingController getRecordingController() {
    return recordingControllerProvider.get();
  }

  @Override
  public TrackPhotoManager getTrackPhotoManager() {
    return trackPhotoManagerProvider.get();
  }

  @Override
  public UserService getUserService() {
    return onboardingProvider.get();
  }

  @Override
  public SettingsManager getSettingsManager() {
    return settingsManagerProvider.get();
  }

  @Override
  public LocationSourceManager getLocationSourceManager() {
    return locationSourceManagerProvider.get();
  }

  @Override
  public SyncPlanner getSyncPlanner() {
    // Not cached: two calls return two different SyncPlanner objects, each with its own fresh
    // helpers.
    return createBackupService();
  }

  @Override
  public PairedDeviceStore getPairedDeviceStore() {
    return pairedDeviceStoreProvider.get();
  }

  @Override
  public TrackUpdater getTrackUpdater() {
    return trackUpdaterProvider.get();
  }

  @Override
  public LocalTrackStorage getLocalTrackStorage() {
    return syncRepositoryProvider.get();
  }

  /**
   * The first call creates the cached UserService, LocalTrackStorage, CrashReporter and WearSync
   * if no one has asked for them yet. The TrackNamer and TrackReprocessor handed over are new
   * objects. The AppInjector method names differ from what they receive: injectSettings gets the
   * TrackNamer and injectTrackStore gets the TrackReprocessor.
   */
  private CoreApplication injectCoreApplication(CoreApplication instance) {
    AppInjector.injectOnboardingManager(instance, onboardingProvider.get());
    AppInjector.injectSyncManager(instance, syncRepositoryProvider.get());
    AppInjector.injectSettings(instance, createTrackNamer());
    AppInjector.injectCrashReporter(instance, crashReporterProvider.get());
    AppInjector.injectTrackStore(instance, createTrackReprocessor());
    AppInjector.injectWearManager(instance, wearSyncProvider.get());
    return instance;
  }

  /**
   * The public inject methods delegate to private helpers and drop the returned instance; the
   * object passed in is filled in place.
   */
  @Override
  public void injectApp(CoreApplication coreApplication) {
    injectCoreApplication(coreApplication);
  }

  @Override
  public void injectUserOnboarding(UserOnboardingActivity activity) {
    injectUserOnboardingActivity(activity);
  }

  @Override
  public void injectProfilePictureService(FacebookProfilePictureService facebookProfilePictureService) {
    injectFacebookProfilePictureService(facebookProfilePictureService);
  }

  /**
   * Both this and the profile picture service below receive the same cached UserService.
   */
  private UserOnboardingActivity injectUserOnboardingActivity(UserOnboardingActivity instance) {
    UserOnboardingActivity_MembersInjector.injectUserService(instance, onboardingProvider.get());
    return instance;
  }

  private FacebookProfilePictureService injectFacebookProfilePictureService(
      FacebookProfilePictureService instance) {
    FacebookProfilePictureService_MembersInjector.injectUserService(instance, onboardingProvider.get());
    return instance;
  }

  @Override
  public void injectAbout(AboutActivity activity) {
    injectAboutActivity(activity);
  }

  /**
   * Passes the UserService through injectOnboardingState, so the activity reads onboarding state
   * from the shared service.
   */
  private AboutActivity injectAboutActivity(AboutActivity instance) {
    AboutActivityMembersInjector.injectOnboardingState(instance, onboardingProvider.get());
    return instance;
  }

  @Override
  public void injectHistorySelection(HistorySelectionActivity activity) {
    injectHistorySelectionActivity(activity);
  }

  @Override
  public void injectSeasonPicker(SeasonPickerFragment seasonPickerFragment) {
    injectSeasonPickerFragment(seasonPickerFragment);
  }

  /**
   * Gets the shared UserService and LocalTrackStorage plus its own new WorkScheduler.
   */
  private HistorySelectionActivity injectHistorySelectionActivity(
      HistorySelectionActivity instance) {
    HistorySelectionActivity_MembersInjector.injectLoginManager(instance, onboardingProvider.get());
    HistorySelectionActivity_MembersInjector.injectSyncManager(instance, syncRepositoryProvider.get());
    HistorySelectionActivity_MembersInjector.injectWorkScheduler(instance, createWorkScheduler());
    return instance;
  }

  @Override
  public void injectLocationTrackingService(LocationTrackingService locationTrackingService) {
    injectLocationTrackingService2(locationTrackingService);
  }

  /**
   * Receives four cached objects, so the service's notifier, location source, recording controller
   * and battery monitor are the same ones the rest of the app sees. Calling it before anything
   * else triggers their creation.
   */
  private LocationTrackingService injectLocationTrackingService2(
      LocationTrackingService instance) {
    LocationTrackingService_MembersInjector.injectNotifier(instance, notificationHelperProvider.get());
    LocationTrackingService_MembersInjector.injectTrackSourceProvider(instance, locationSourceManagerProvider.get());
    LocationTrackingService_MembersInjector.injectTrackingController(instance, recordingControllerProvider.get());
    LocationTrackingService_MembersInjector.injectBatteryMonitor(instance, batteryMonitorProvider.get());
    return instance;
  }

  private SeasonPickerFragment injectSeasonPickerFragment(SeasonPickerFragment instance) {
    SeasonPickerFragmentMembersInjector.injectUserService(instance, onboardingProvider.get());
    SeasonPickerFragmentMembersInjector.injectWorkScheduler(instance, createWorkScheduler());
    return instance;
  }

  @Override
  public void injectCoreActivity(TrackPhotoManager timerService) {
    injectTrackPhotoManager(timerService);
  }

  /**
   * Fills whichever TrackPhotoManager is passed, which need not be the cached one that
   * getTrackPhotoManager returns from TrackPhotoManagerFactory.
   */
  private TrackPhotoManager injectTrackPhotoManager(TrackPhotoManager instance) {
    TrackPhotoManagerInjector.injectRecordingManager(instance, recordingControllerProvider.get());
    TrackPhotoManagerInjector.injectLocationTracker(instance, locationSourceManagerProvider.get());
    TrackPhotoManagerInjector.injectSyncManager(instance, syncRepositoryProvider.get());
    return instance;
  }

  /**
   * Holds the single required input; one Builder can build more than one component, each with its
   * own set of cached objects.
   */
  public static final class Builder {
    private AppModule appModule;

    private Builder() {
    }

    /**
     * Fails with IllegalStateException naming AppModule when setModule was never called. The
     * object graph is wired here but its services are created later, on first use.
     */
    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new AppComponentImpl(this);
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException on null, so a null module fails here
     * rather than in build; a second call replaces the first module.
     */
    public Builder setModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
