/*
 * Shared base for the app's Robolectric tests. Before each test it takes the Application that
 * Robolectric built and points emulated external storage at the folder above the app's storage
 * root. After each test it closes the data store, resets Parse's test state and clears the
 * material snackbar singleton, so nothing carries into the next test. Subclasses call
 * readyToRecord before starting a recording, idle to drain main-thread work, and initWorkManager
 * before anything enqueues work.
 */
package com.telrivik.skitracks;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.parse.ParseTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: Robolectric has already created the Application that the manifest names and
 * run its onCreate (the app's start) when a test begins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
  protected SkiTracksApplication app;

  @Before
  public void startApp() {
    app = (SkiTracksApplication) RuntimeEnvironment.getApplication();
    // CoreApplication fixed its storage paths when the class first loaded in this JVM; external
    // storage is the folder above them, as on a device (TrackFileProvider maps files by it)
    ShadowEnvironment.setExternalStorageDirectory(new File(CoreApplication.ROOT_DIR).getParentFile().toPath());
  }

  @After
  public void stopApp() throws Exception {
    // Closes the database so no connection opened in this test stays open into the next one.
    app.getDataStore().close();
    ParseTestSupport.reset();
    // A device starts each run in a new process: a snackbar still queued by an earlier test would
    // otherwise keep the next one waiting for a timeout that never comes
    Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
        .getDeclaredField("snackbarManager");
    snackbars.setAccessible(true);
    // Both the get and the set pass null as the instance because the field is static.
    snackbars.set(null, null);
  }

  /** Runs what was posted to the main looper, as the device's main thread would. */
  protected static void idle() {
    // Runs only the tasks that are due now on the paused main looper; tasks posted with a delay
    // stay queued until the looper's clock is advanced.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The device as a recording needs it: location granted, GPS on, the app exempt from battery
   * optimisation, and a battery at 80% on no charger.
   */
  public static void readyToRecord(SkiTracksApplication app) {
    // Location permission is granted on the application's shadow, so every component built from
    // this app sees it.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    // The battery intent is sent as sticky, so code that later registers for it with a null
    // receiver gets this 80%, unplugged state back at once.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
  }

  /** WorkManager as the host starts it, with work run at once on the calling thread. */
  protected void initWorkManager() {
    // Call this before the code under test touches WorkManager. With a SynchronousExecutor, work
    // runs on the calling thread instead of a background pool, so a test can assert right after
    // enqueueing.
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
  }
}
