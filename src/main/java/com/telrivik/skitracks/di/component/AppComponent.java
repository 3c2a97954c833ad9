/*
 * Declares the app-wide object graph as one contract with two kinds of members. The void inject
 * methods fill the fields of an activity, service, fragment or manager that already exists. The
 * get methods hand out shared services to code that cannot take injection itself, such as
 * OnboardingComponentImpl, which asks for getUserService when it builds presenters.
 * AppComponentImpl implements it, and its Builder needs an AppModule before build succeeds.
 */
package com.telrivik.skitracks.di.component;

import android.content.Context;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.about.AboutActivity;
import com.telrivik.skitracks.database.TrackPhotoManager;
import com.telrivik.skitracks.history.HistorySelectionActivity;
import com.telrivik.skitracks.history.seasonlist.SeasonPickerFragment;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.importexport.sync.SyncPlanner;
import com.telrivik.skitracks.onboarding.FacebookProfilePictureService;
import com.telrivik.skitracks.onboarding.UserOnboardingActivity;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.pairing.PairedDeviceStore;
import com.telrivik.skitracks.recording.BatteryMonitor;
import com.telrivik.skitracks.recording.LocationTrackingService;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.TrackUpdater;
import com.telrivik.skitracks.recording.location.LocationSourceManager;
import com.telrivik.skitracks.settings.SettingsManager;

/**
 * Injection targets and shared services for the whole app.
 */
public interface AppComponent {

    /**
     * Gives the application Context; the implementation reads it straight from the AppModule on
     * each call.
     */
    Context getContext();

    void injectApp(CoreApplication app);

    void injectAbout(AboutActivity activity);
    void injectHistorySelection(HistorySelectionActivity activity);
    void injectSeasonPicker(SeasonPickerFragment fragment);
    void injectProfilePictureService(FacebookProfilePictureService service);

    void injectUserOnboarding(UserOnboardingActivity activity);
    void injectLocationTrackingService(LocationTrackingService service);
    /**
     * Takes a TrackPhotoManager despite the method and parameter names; the implementation sets
     * its recording controller, location source manager and local track storage.
     */
    void injectCoreActivity(TrackPhotoManager settings);

    /**
     * In AppComponentImpl each getter below except getSyncPlanner returns one cached instance
     * created on first call, so callers share state; getSyncPlanner builds a new SyncPlanner every
     * time.
     */
    BatteryMonitor getBatteryMonitor();
    RecordingController getRecordingController();
    TrackPhotoManager getTrackPhotoManager();
    UserService getUserService();
    SettingsManager getSettingsManager();
    LocationSourceManager getLocationSourceManager();
    SyncPlanner getSyncPlanner();
    PairedDeviceStore getPairedDeviceStore();
    TrackUpdater getTrackUpdater();
    LocalTrackStorage getLocalTrackStorage();
}
