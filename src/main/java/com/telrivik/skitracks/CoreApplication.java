/*
 * Application base class that sets up the app in a fixed order when the process starts: the static
 * context, the Parse and Facebook SDKs, the track database, component injection, user restore,
 * logging, storage folders, preference cleanup, a one-time repair of tracks that share a server
 * id, the session receiver, and the tool registry. The services it reads are protected fields
 * filled through the component, so every step that uses them runs after injectApp. Subclasses
 * choose the logging setup and may override the server URL and the component factory.
 */
package com.telrivik.skitracks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.appwear.WearSync;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.database.TrackDatabase;
import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.di.component.AppComponentImpl;
import com.telrivik.skitracks.di.providers.AppModule;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.onboarding.UserProfile;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.tools.BackupTool;
import com.telrivik.skitracks.tools.NamingTool;
import com.telrivik.skitracks.tools.RecoveryTool;
import com.telrivik.skitracks.tools.ToolRegistry;
import com.telrivik.skitracks.utils.TrackNamer;
import com.telrivik.skitracks.utils.UserPrefs;
import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseFacebookUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CoreApplication extends MultiDexApplication {

  /**
   * The external storage path is read once, when the class loads. Every folder below is built from
   * it, and createDirectories creates them at startup.
   */
  public static final String ROOT_DIR =
    Environment.getExternalStorageDirectory() + File.separator + "SkiTracks";
  public static final String TRACKS_DIR = ROOT_DIR + File.separator + "Tracks";
  public static final String GPX_DIR =
    TRACKS_DIR + File.separator + "GPX";
  public static final String KMZ_DIR =
    TRACKS_DIR + File.separator + "KMZ";
  public static final String SKIZ_DIR =
    TRACKS_DIR + File.separator + "SKIZ";
  public static final String IMPORT_SKIZ_DIR =
      TRACKS_DIR + File.separator + "Import-SKIZ";
  public static final String GALLERY_DIR =
    ROOT_DIR + File.separator + "SkiTracksGallery";
  public static final String IMAGES_DIR =
    ROOT_DIR + File.separator + "Images";
  public static final String THUMBNAILS_DIR =
    IMAGES_DIR + File.separator + "Thumbnails";
  public static final String RECOVERY_DIR = ROOT_DIR + File.separator + "RecoveryFiles";
  public static final String BACKUP_DIR = ROOT_DIR + File.separator + "Backup";

  /**
   * Static so code without a Context can call getAppContext. It stays null until initializeApp
   * sets it.
   */
  private static Context appContext;

  /**
   * Runs from a field initializer during construction, before onCreate, so an override cannot rely
   * on fields declared in a subclass.
   */
  protected final AppComponent appComponent = createComponent();
  private Logger logger;
  private TrackDatabase dataStore;
  /**
   * On a login broadcast it saves the current user to UserPrefs, and it does nothing on logout.
   * initializeApp registers it.
   */
  private UserSessionReceiver sessionReceiver = new UserSessionReceiver() {
    @Override
    public void onSessionLoggedIn() {
      UserPrefs.saveUser(CoreApplication.this, onboardingManager.getCurrentUser());
    }

    @Override
    public void onSessionLoggedOut() {
    }
  };
  protected UserService onboardingManager;
  protected CrashReporter crashReporter;
  protected TrackNamer settings;
  protected LocalTrackStorage syncManager;
  protected WearSync wearManager;
  protected TrackReprocessor trackStore;

  public static Context getAppContext() {
    return CoreApplication.appContext;
  }

  /**
   * Runs at most once per install, because a stored boolean is set at the end. It finds tracks
   * that share a non-null parse id, then takes apart each group so that the tracks save as
   * separate records.
   */
  private void fixDuplicateTrackIds() {
    boolean bughandled =
        PreferenceManager.getDefaultSharedPreferences(this).
            getBoolean("com.telrivik.skitracks.trackswithsameidbughandled", false);
    if(!bughandled) {
      // Compares every track with every other one (O(n²)). Each track adds itself to its id's
      // bucket when some other track has the same id, so A and B sharing "x" give the bucket {A,
      // B}. Tracks without an id are skipped.
      List<CCTrack> tracks = syncManager.getHistoryTracks(true);
      Iterator<CCTrack> it = tracks.iterator();
      Map<String, Set<CCTrack>> duplicates = new HashMap<>();
      while (it.hasNext()) {
        CCTrack track = it.next();
        if (track.getParseId() == null) continue;
        for (CCTrack subTrack : tracks) {
          if ((track != subTrack) && track.getParseId().equals(subTrack.getParseId())) {
            Set<CCTrack> bucket = duplicates.get(track.getParseId());
            if (bucket == null) {
              bucket = new HashSet<>();
            }
            bucket.add(track);
            duplicates.put(track.getParseId(), bucket);
          }
        }
      }
      for (Set<CCTrack> tracksList : duplicates.values()) {
        for (CCTrack track : tracksList) {
          // othersSet is a copy of the bucket minus the current track, so the bucket can still be
          // iterated unchanged.
          HashSet<CCTrack> othersSet = new HashSet<>(tracksList);
          othersSet.remove(track);
          boolean needsReprocessing = false;
          // A non-zero trim end that equals another track's finish date is reset to 0, and the
          // track is marked to be reprocessed.
          if (track.getTrimFinish() != 0) {
            boolean endTimesMatch = hasMatchingTimestamp(track, othersSet);
            if (endTimesMatch) {
              track.setTrimFinish(0);
              needsReprocessing = true;
            }
          }
          // Likewise, a non-zero trim start that equals another track's start date is reset.
          if (track.getTrimStart() != 0) {
            boolean startTimesMatch = hasMatchingEndTimestamp(track, othersSet);
            if (startTimesMatch) {
              track.setTrimStart(0);
              needsReprocessing = true;
            }
          }
          // Example: A runs 100–200 and B runs 300–400. B starts after A finishes, so B loses the
          // shared id. A's start of 100 is not after 400, so A keeps it.
          boolean startAfterOtherEnd = hasLaterTimestamp(track, othersSet);
          if (startAfterOtherEnd || needsReprocessing) {
            // Clears the id and timestamps so the updated track no longer claims the shared server
            // record.
            track.setParseId(null);
            track.setCreatedAt(null);
            track.setModifiedAt(null);
            if (needsReprocessing) {
              // Reprocessing happens only when a trim was reset. The object it returns is the one
              // that gets touched and saved.
              track = trackStore.reprocess(track, false);
            }
            track.touch(true);
            syncManager.updateTrack(track);
          }
        }
      }
      // Written only after every bucket is handled, so an exception thrown earlier leaves the flag
      // false and the repair runs again on the next launch.
      PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("com.telrivik.skitracks.trackswithsameidbughandled", true).apply();
    }
  }

  /**
   * Strict comparison: equal times do not count. An empty set gives false.
   */
  private boolean hasLaterTimestamp(CCTrack track, Set<CCTrack> othersSet) {
    for (CCTrack other : othersSet) {
      if(track.getStartDate() > other.getFinishDate()) return true;
    }
    return false;
  }

  /**
   * Compares this track's trim end with the finish dates of the others.
   */
  private boolean hasMatchingTimestamp(CCTrack track, Set<CCTrack> othersSet) {
    for(CCTrack other : othersSet) {
      if(track.getTrimFinish() == other.getFinishDate()) return true;
    }
    return false;
  }

  /**
   * Compares this track's trim start with the start dates of the others.
   */
  private boolean hasMatchingEndTimestamp(CCTrack track, Set<CCTrack> othersSet) {
    for(CCTrack other : othersSet) {
      if(track.getTrimStart() == other.getStartDate()) return true;
    }
    return false;
  }

  /**
   * Resets the stored default email to an empty string when it equals either a fixed literal
   * address or the email_android resource string. Any other value is kept.
   */
  private void clearEmptyEmail() {
    SharedPreferences sp =
      PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());
    if (sp.getString("default_email_preference", getResources().getString(R.string.email_android)).equals("qa.tester@mail.example")
        || sp.getString("default_email_preference","").equals(getResources().getString(R.string.email_android))) {
      SharedPreferences.Editor editor = sp.edit();
      editor.putString("default_email_preference", "");
      editor.apply();
    }
  }

  private void initializeApp() {
    // Set first, because clearEmptyEmail and other code fetch the context through getAppContext.
    CoreApplication.appContext = getApplicationContext();
    initThirdPartySdks();
    // The database is opened before injection and before the track repair runs.
    dataStore = new TrackDatabase(getApplicationContext());
    dataStore.open();
    // restoreOnboarding, initLogging, fixDuplicateTrackIds and the tools below read
    // onboardingManager, crashReporter, syncManager, settings and trackStore, so this call comes
    // before them.
    getComponent().injectApp(this);
    restoreOnboarding();
    initLogging();
    createDirectories();
    clearEmptyEmail();
    fixDuplicateTrackIds();
    // Registered after the repair, so login broadcasts are handled only once startup is done.
    sessionReceiver.register(this);
    ToolRegistry toolRegistry = ToolRegistry.getInstance();
    toolRegistry.initialize(this);
    // Each tool is added only when its key is missing, so a tool already registered under that key
    // is kept.
    if (toolRegistry.getTools() == null || !toolRegistry.getTools()
      .containsKey("backup_tool_key")) {
      BackupTool tool = new BackupTool(syncManager);
      toolRegistry.addTool("backup_tool_key", tool);
    }
    if (!toolRegistry.getTools().containsKey("naming_tool_key")) {
      NamingTool tool = new NamingTool(syncManager, settings);
      toolRegistry.addTool("naming_tool_key", tool);
    }
    if (!toolRegistry.getTools().containsKey(RecoveryTool.debugToolKey)) {
      RecoveryTool tool = new RecoveryTool();
      toolRegistry.addTool(RecoveryTool.debugToolKey, tool);
    }
  }

  /**
   * Parse must be initialized before ParseFacebookUtils. The server URL comes from getServerUrl,
   * which subclasses can override.
   */
  private void initThirdPartySdks() {
    // region Parse Initialization
    Parse.initialize(
      new Parse.Configuration.Builder(this)
        .applicationId(getString(R.string.parse_application_id))
        .clientKey(getString(R.string.parse_client_key))
        .server(getServerUrl())
        .build());

    ParseFacebookUtils.initialize(this);

    ParseACL defaultACL = new ParseACL();
    // The default ACL starts with no permissions, and the true flag gives the current user read
    // and write access on each new object.
    ParseACL.setDefaultACL(defaultACL, true);
    // endregion

    // region Facebook Initialization
    FacebookSdk.sdkInitialize(this);
    // endregion
  }

  private void restoreOnboarding() {
    // Stores the current user locally when no user id has been saved yet.
    UserProfile currentUser = onboardingManager.getCurrentUser();
    if (currentUser != null) {
      if (UserPrefs.getUserId(this) == null) {
        UserPrefs.saveUser(this, currentUser);
      }
    }
  }

  /**
   * The first three mkdirs calls also create ROOT_DIR and TRACKS_DIR. The later mkdir calls create
   * only one level, so they depend on those parents already existing. Failures are ignored.
   */
  private void createDirectories() {
    File imageDir = new File(IMAGES_DIR);
    File thumbsDir = new File(THUMBNAILS_DIR);
    File gpxDir = new File(GPX_DIR);
    File kmzDir = new File(KMZ_DIR);
    File skizDir = new File(SKIZ_DIR);
    File importSkizDir = new File(IMPORT_SKIZ_DIR);
    File galleryDir = new File(GALLERY_DIR);
    File recoveryDir = new File(RECOVERY_DIR);
    imageDir.mkdirs();
    thumbsDir.mkdirs();
    gpxDir.mkdirs();
    kmzDir.mkdir();
    skizDir.mkdir();
    importSkizDir.mkdir();
    galleryDir.mkdir();
    recoveryDir.mkdir();

    // The empty .nomedia files keep Android's media scanner out of the image and thumbnail
    // folders. An existing file or an IOException is ignored.
    File image_nomedia = new File(IMAGES_DIR + File.separator + ".nomedia");
    File thumbs_nomedia = new File(THUMBNAILS_DIR + File.separator + ".nomedia");
    try {
      image_nomedia.createNewFile();
    } catch (IOException ignored) {
    }
    try {
      thumbs_nomedia.createNewFile();
    } catch (IOException ignored) {
    }
  }

  public CrashReporter getCrashReporter() {
    return crashReporter;
  }

  public TrackDatabase getDataStore() {
    return dataStore;
  }

  /**
   * Synchronized so concurrent first callers share one DefaultLogger.
   */
  public synchronized Logger getLogger() {
    if (logger == null) logger = new DefaultLogger();
    return logger;
  }

  public String getRawDir() {
    return getExternalCacheDir() + File.separator + "Raw";
  }

  protected abstract void initLogging();

  /**
   * Returns false when no active network is reported.
   */
  public boolean isNetworkConnected() {
    ConnectivityManager cm =
      (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    initializeApp();
  }

  protected String getServerUrl() {
    return getString(R.string.telrivik_server);
  }

  protected AppComponent createComponent() {
    return AppComponentImpl.builder().setModule(new AppModule(this)).build();
  }

  /**
   * Returns the same instance as getAppComponent.
   */
  public AppComponent getComponent() {
    return appComponent;
  }

  public AppComponent getAppComponent() {
    return appComponent;
  }

  public static void onPreload() {

  }

  public static void onWarmUp() {

  }
}
