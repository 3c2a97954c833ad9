/*
 * Drives GPSInfoActivity under Robolectric. Opening the screen starts the app's location source
 * and, through it, LocationTrackingService, which the test builds by hand from the started intent.
 * A simulated GPS fix and a simulated GNSS status must then appear in the screen's text views. The
 * second test checks that closing the screen stops the source only when the screen itself started
 * it.
 */
package com.telrivik.skitracks.gps.info;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.recording.LocationTrackingService;
import com.telrivik.skitracks.recording.location.LocationSourceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GPSInfoTest extends AppTestCase {

  @Test
  public void showsTheFixAndTheSatelliteCount() throws Exception {
    // The permission and an enabled GPS provider are set before the screen is built, because
    // setup() runs onCreate through onResume and the source starts from there.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    ShadowLocationManager gps = shadowOf(locationManager);
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

    ActivityController<GPSInfoActivity> screen =
        Robolectric.buildActivity(GPSInfoActivity.class, GPSInfoActivity.intentFor(app)).setup();
    // the screen starts the location source, which starts the tracking service
    Intent service = shadowOf(app).getNextStartedService();
    while (service.getComponent() == null) { // the Facebook SDK's advertising-id lookups
      service = shadowOf(app).getNextStartedService();
    }
    assertEquals(LocationTrackingService.class.getName(), service.getComponent().getClassName());
    // Robolectric only records startService, so the service is created and given its start command
    // by hand with the recorded intent. The service's own code runs only through this controller.
    ServiceController<LocationTrackingService> tracking =
        Robolectric.buildService(LocationTrackingService.class, service).create().startCommand(0, 1);

    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(46.0207);
    fix.setLongitude(7.7491);
    fix.setAltitude(1620);
    fix.setAccuracy(5f);
    fix.setTime(System.currentTimeMillis());
    gps.simulateLocation(fix);
    TextView latitude = screen.get().findViewById(R.id.tv_fgps_latitude);
    // Fixes reach the screen through other threads. This polls up to 50 times at 100 ms each,
    // running queued main-looper tasks with idle(), until the text starts with the latitude's
    // leading digits.
    for (int i = 0; i < 50 && !latitude.getText().toString().startsWith("46"); i++) {
      Thread.sleep(100);
      idle();
    }
    // The expected text is four decimals formatted in the default locale.
    assertEquals(String.format("%.4f", 46.0207), latitude.getText().toString());
    assertEquals(String.format("%.4f", 7.7491),
        ((TextView) screen.get().findViewById(R.id.tv_fgps_longitude)).getText().toString());

    GnssStatus.Builder status = new GnssStatus.Builder();
    for (int i = 1; i <= 9; i++) { // 9 in view, 6 of them in the fix
      status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 40 * i, true, true, i <= 6, false, 0, false, 0);
    }
    gps.simulateGnssStatus(status.build());
    TextView satellites = screen.get().findViewById(R.id.tv_fgps_satellites);
    // This is the same bounded wait, ended once the used count of 6 appears.
    for (int i = 0; i < 50 && !satellites.getText().toString().startsWith("6"); i++) {
      Thread.sleep(100); // the count comes from the tracker's location thread
      idle();
    }
    assertEquals("6 used of 9 visible", satellites.getText().toString());

    screen.pause().stop().destroy();
    // The service was built apart from the activity, so it is destroyed separately.
    tracking.destroy();
  }

  @Test
  public void leavingStopsOnlyTheSourceTheScreenStarted() {
    LocationSourceManager source = app.getComponent().getLocationSourceManager();
    ActivityController<GPSInfoActivity> screen =
        Robolectric.buildActivity(GPSInfoActivity.class, GPSInfoActivity.intentFor(app)).setup();
    // Opening the screen on a stopped source starts it, and closing the screen stops it again.
    assertTrue(source.isRunning());
    screen.pause().stop().destroy();
    assertFalse(source.isRunning());

    source.start(null);  // already running for someone else
    screen = Robolectric.buildActivity(GPSInfoActivity.class, GPSInfoActivity.intentFor(app)).setup();
    screen.pause().stop().destroy();
    // The source stays running because it was already running when the screen opened; stop() ends
    // it afterwards.
    assertTrue(source.isRunning());
    source.stop();
  }
}
