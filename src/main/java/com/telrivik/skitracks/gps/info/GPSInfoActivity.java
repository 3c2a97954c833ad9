package com.telrivik.skitracks.gps.info;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.TrackingActivity;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.RecordingState;
import com.telrivik.skitracks.recording.location.LocationSourceManager;
import com.telrivik.skitracks.satellite.SatelliteCountReceiver;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * GPS status: the latest fix (latitude, longitude, altitude, time, accuracy) and the satellite
 * count. While shown it runs the location source if nothing else does.
 */
public class GPSInfoActivity extends TrackingActivity {

    private LocationSourceManager locationSource;
    private RecordingController recorder;
    private Disposable locationSubscription;
    private boolean startedSource;

    private final SatelliteCountReceiver satelliteReceiver = new SatelliteCountReceiver() {
        @Override
        public void onSatelliteCountChanged(int satellitesVisible, int satellitesUsed) {
            ((TextView) findViewById(R.id.tv_fgps_satellites))
                    .setText(getString(R.string.gps_satellites_format, satellitesUsed, satellitesVisible));
        }
    };

    public static Intent intentFor(Context context) {
        return new Intent(context, GPSInfoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_info);
        AppComponent component = ((SkiTracksApplication) getApplication()).getComponent();
        locationSource = component.getLocationSourceManager();
        recorder = component.getRecordingController();
        if (locationSource.getLastLocation() != null) {
            showLocation(locationSource.getLastLocation());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        satelliteReceiver.register(this);
        locationSubscription = locationSource.getLocations()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showLocation);
        if (!locationSource.isRunning()) {
            locationSource.start(null);
            startedSource = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        satelliteReceiver.unregister(this);
        locationSubscription.dispose();
        // A source started here stops again, unless a recording has started meanwhile.
        if (startedSource && recorder.getStateSubject().getValue() != RecordingState.RECORDING) {
            locationSource.stop();
        }
        startedSource = false;
    }

    private void showLocation(CCTrackLocation trackLocation) {
        Location loc = trackLocation.toLocation();
        String metres = getString(R.string.m);
        ((TextView) findViewById(R.id.tv_fgps_latitude)).setText(String.format(Locale.getDefault(), "%.4f", loc.getLatitude()));
        ((TextView) findViewById(R.id.tv_fgps_longitude)).setText(String.format(Locale.getDefault(), "%.4f", loc.getLongitude()));
        ((TextView) findViewById(R.id.tv_fgps_altitude)).setText(String.format(Locale.getDefault(), "%.0f %s", loc.getAltitude(), metres));
        ((TextView) findViewById(R.id.tv_fgps_timestamp)).setText(DateFormat.getDateTimeInstance().format(new Date(loc.getTime())));
        ((TextView) findViewById(R.id.tv_fgps_accuracy)).setText(String.format(Locale.getDefault(), "± %.0f %s", loc.getAccuracy(), metres));
    }
}
