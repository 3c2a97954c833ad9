/*
 * Foreground service that keeps a recording alive. On create it injects its dependencies, starts
 * listening for battery warnings, holds a partial wake lock and posts the recording notification.
 * Each start command wires a new GPS tracker and the barometer into the current RawDataRecorder. A
 * battery warning reaches batteryPause, which pauses the controller. On destroy everything is
 * stopped and released, and a paused recording keeps its notification.
 */
package com.telrivik.skitracks.recording;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.database.RawDataRecorder;
import com.telrivik.skitracks.notification.NotificationHelper;
import com.telrivik.skitracks.recording.location.GpsLocationTracker;
import com.telrivik.skitracks.recording.location.LocationSourceManager;
import com.telrivik.skitracks.recording.sensors.BarometerSensor;

import javax.inject.Inject;

import timber.log.Timber;

public class LocationTrackingService extends Service {

    /**
     * Null until the first start command that finds a RawDataRecorder source; stopTracking checks
     * for this.
     */
    private GpsLocationTracker trackRecorder;
    private BarometerSensor sensorRecorder;
    private PowerManager.WakeLock wakeLock;

    @Inject
    NotificationHelper notifier;

    @Inject
    RecordingController trackingController;

    @Inject
    LocationSourceManager trackSourceProvider;

    @Inject
    BatteryMonitor batteryMonitor;

    // The battery monitor's warning pauses the recording; the screens show why
    private final BatteryPauseReceiver batteryPause = new BatteryPauseReceiver() {
        @Override
        public void onPaused() {
            LocationTrackingService.this.trackingController.pauseRecording(Clock.Companion.getClock().getNow());
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate");
        ((CoreApplication) getApplication()).getComponent().injectLocationTrackingService(this);

        // The pause receiver is registered first, so it is already listening when the monitor's
        // registration replays the sticky battery state and may fire at once.
        batteryPause.register(this);
        batteryMonitor.register(this);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":trackinglock");
        // Acquired with no timeout, so the lock is held until stopTracking releases it.
        wakeLock.acquire();

        // Id 203 is reused in stopTracking to repost the notification for a paused recording.
        startForeground(203, notifier.buildNotification(trackingController.getStateSubject().getValue()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
        stopTracking();
    }

    private void stopTracking() {
        if (trackRecorder != null) {
            trackRecorder.stop();
        }

        batteryMonitor.unregister(this);
        batteryPause.unregister(this);

        if (sensorRecorder != null) {
            sensorRecorder.stop();
        }

        wakeLock.release();

        // This must come before the repost below, because removing the foreground notification
        // with the other order would also remove the reposted one.
        stopForeground(true);

        // A paused recording keeps its notification, so it can be resumed from there
        if (trackingController.getStateSubject().getValue() == RecordingState.PAUSED) {
            getSystemService(NotificationManager.class).notify(203, notifier.buildNotification(RecordingState.PAUSED));
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand");

        // With any other source nothing starts, though the service still stays sticky.
        if (trackSourceProvider.getSource() instanceof RawDataRecorder) {
            RawDataRecorder recorder = (RawDataRecorder) trackSourceProvider.getSource();
            // A new tracker replaces the old reference each time a start command arrives, and the
            // previous tracker is stopped first.
            if (trackRecorder != null) {
                trackRecorder.stop();
            }
            trackRecorder = new GpsLocationTracker(this, trackingController, notifier, recorder::handleLocation);
            if (sensorRecorder == null && BarometerSensor.isAvailable(this)) {
                sensorRecorder = new BarometerSensor();
            }
            if (sensorRecorder != null) {
                // start runs on every start command, while the sensor object itself is created
                // only once.
                sensorRecorder.start(this);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // may then receive a null intent, which is never read here.
        return START_STICKY;
    }
}
