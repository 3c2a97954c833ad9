/*
 * Holds the application and builds the app-wide objects. Each provide method is called by the
 * matching factory in this package, which first fetches the method's arguments from other
 * providers. The two section detectors share the sectionNames callback, so their sections are
 * named from the same string resources. The remaining bindings either construct a new object or
 * return an existing one unchanged.
 */
package com.telrivik.skitracks.di.providers;

import android.content.Context;

import app.scheduling.SchedulerProvider;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.CrashReporter;
import com.telrivik.skitracks.CrashlyticsReporter;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.analysis.SectionDetector;
import com.telrivik.skitracks.analysis.SectionNameProvider;
import com.telrivik.skitracks.analysis.SkiSectionDetector;
import com.telrivik.skitracks.database.TrackPhotoManager;
import com.telrivik.skitracks.importexport.sync.DatabaseTrackStorage;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.onboarding.UserProfile;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.onboarding.parse.ParseUserService;
import com.telrivik.skitracks.pairing.PairedDeviceStore;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.TrackRecorder;
import com.telrivik.skitracks.recording.TrackUpdater;
import com.telrivik.skitracks.recording.lifecycle.RecordingLifecycleController;
import com.telrivik.skitracks.recording.location.LocationSourceManager;
import com.telrivik.skitracks.settings.SettingsManager;
import com.telrivik.skitracks.utils.TrackNamer;
import com.telrivik.skitracks.utils.UserAgentProvider;
import com.telrivik.skitracks.work.WorkScheduler;

/**
 * Application-wide bindings; AppComponentImpl reaches each provide method through the factory of
 * the same binding in this package.
 */
public class AppModule {

  /** Lift/run detection: a section must cover this many metres before it is classified. */
  private static final double MIN_SECTION_DISTANCE = 100.0;
  /** Lift/run detection: vertical metres a lift must climb or a run must drop. */
  private static final double MIN_VERTICAL_CHANGE = 15.0;
  /** Ascent/descent detection: altitude change in metres that starts a new section. */
  private static final double ASCENT_DESCENT_THRESHOLD = 90.0;

  /**
   * Also serves as the Context handed to every binding that needs one.
   */
  private final CoreApplication application;

  public AppModule(CoreApplication application) {
    this.application = application;
  }

  Context provideContext() {
    return application;
  }

  UserService provideUserService() {
    // Each call constructs a new instance; consumers depend only on the UserService interface.
    return new ParseUserService();
  }

  LocalTrackStorage provideLocalTrackStorage() {
    // Each call constructs a new DatabaseTrackStorage behind the LocalTrackStorage interface.
    return new DatabaseTrackStorage();
  }

  /**
   * Crashlytics reporter that takes the user details from the signed-in user; started here, since
   * nothing else calls init.
   */
  CrashReporter provideCrashReporter(Context context, final UserService userService) {
    // The anonymous subclass captures userService, so user details are looked up each time
    // getUserInfo runs, not when the reporter is built.
    CrashReporter reporter = new CrashlyticsReporter() {
      @Override
      public UserInfo getUserInfo() {
        // Requires a signed-in user, as the three getters are called on the result without a
        // check.
        UserProfile user = userService.getCurrentUser();
        return new UserInfo.Builder()
            .withIdentifier(user.getObjectId())
            .withEmail(user.getEmail())
            .withName(user.getName())
            .build();
      }
    };
    reporter.init(context);
    return reporter;
  }

  SectionDetector provideSectionDetector(Context context, RecordingLifecycleController lifecycle) {
    // Each call builds a new detector, with its own naming callback bound to the given context.
    return new SectionDetector(MIN_SECTION_DISTANCE, MIN_VERTICAL_CHANGE, sectionNames(context), lifecycle);
  }

  SkiSectionDetector provideSkiSectionDetector(Context context, RecordingLifecycleController lifecycle) {
    return new SkiSectionDetector(ASCENT_DESCENT_THRESHOLD, sectionNames(context), lifecycle);
  }

  TrackUpdater provideTrackUpdater(TrackRecorder recorder) {
    // Consumers of TrackUpdater receive the very TrackRecorder object the graph supplied, with no
    // wrapper.
    return recorder;
  }

  RecordingController provideRecordingController(LocalTrackStorage localTrackStorage,
      TrackUpdater trackUpdater, SchedulerProvider schedulerProvider,
      UserAgentProvider userAgentProvider, TrackNamer trackNamer,
      LocationSourceManager locationSourceManager, SettingsManager settingsManager,
      WorkScheduler workScheduler) {
    // Arguments reach the constructor in this method's parameter order, which
    // RecordingManagerFactory.get follows as well.
    return new RecordingController(localTrackStorage, trackUpdater, schedulerProvider,
        userAgentProvider, trackNamer, locationSourceManager, settingsManager, workScheduler);
  }

  PairedDeviceStore providePairedDeviceStore() {
    // Delegates to the class's getInstance accessor instead of constructing a store.
    return PairedDeviceStore.getInstance();
  }

  TrackPhotoManager provideTrackPhotoManager() {
    return TrackPhotoManager.getInstance();
  }

  /**
   * Names a section by its type and its number among the sections of the same direction, e.g.
   * "Lift 2" or "Descent 3".
   */
  private static SectionNameProvider sectionNames(final Context context) {
    // Lifts and ascents are numbered by liftCount, runs and descents by runCount. For example, a
    // descent with liftCount 4 and runCount 3 gets the descent label with 3.
    return (type, liftCount, runCount) -> {
      switch (type) {
        case WINTER_SKI_LIFT:
          return context.getString(R.string.segment_name_format, context.getString(R.string.lift), liftCount);
        case WINTER_ASCENT:
          return context.getString(R.string.segment_name_format, context.getString(R.string.ascent), liftCount);
        case WINTER_DESCENT:
          return context.getString(R.string.segment_name_format, context.getString(R.string.descent), runCount);
        // Every type not listed above, ski runs included, is labelled as a ski run and numbered by
        // runCount.
        default:
          return context.getString(R.string.segment_name_format, context.getString(R.string.ski_run), runCount);
      }
    };
  }
}
