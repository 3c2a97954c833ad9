/*
 * Base for sensors backed by an Android hardware sensor. start maps the sensor type to an Android
 * constant, starts a dedicated HandlerThread and registers this listener with a handler on that
 * thread, so readings arrive off the main thread. Accuracy updates are cached for subclasses to
 * attach to values, and stop unregisters, quits the thread and drops the manager. Subclasses
 * implement onSensorChanged and convert event times with toEpochMillis.
 */
package com.telrivik.skitracks.recording.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

public abstract class HardwareSensor extends Sensor2 implements SensorEventListener {

    /**
     * Stays -1 until the first onAccuracyChanged callback.
     */
    protected int accuracy = -1;
    private Sensor sensor;
    private SensorManager manager;
    private Handler handler;
    private HandlerThread thread;
    private int delay = SensorManager.SENSOR_DELAY_NORMAL;


    public HardwareSensor(SensorType type, String name) {
        super(type);

    }

    @Override
    public void start(Context context) {
        super.start(context);
        // Skipping when already active keeps a second start from creating another thread and
        // registration.
        if (!isActive()) {
            thread = new HandlerThread(getName() + "-thread");
            thread.start();
            handler = new Handler(thread.getLooper());
            setActive(true);
            manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            int androidSensorType = toAndroidSensorType(getType());
            // Types with no mapping get -1 and are logged like a device without the sensor, yet
            // the sensor stays marked active.
            if (androidSensorType > 0 && manager.getDefaultSensor(androidSensorType) != null) {
                sensor = manager.getDefaultSensor(androidSensorType);
                manager.registerListener(this, sensor, delay, handler);
            } else {
                Log.e("Sensor", "No " + getType() + " Sensor on this device.");
            }

        }
    }

    @Override
    public void stop() {
        super.stop();
        manager.unregisterListener(this, sensor);
        thread.quit();
        setActive(false);
        sensor = null;
        manager = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        this.accuracy = accuracy;
    }

    // Converts the event's elapsed-realtime nanoseconds into wall-clock milliseconds
    protected static long toEpochMillis(SensorEvent event) {
        if (Build.VERSION.SDK_INT >= 17) {
            long epochMillis = System.currentTimeMillis();
            // Both clocks are read now, so the difference is how long ago the event happened. An
            // event 20,000,000 ns older than the elapsed clock becomes -20 ms added to the current
            // wall time.
            long delta = (event.timestamp - SystemClock.elapsedRealtimeNanos()) / 1000000L;
            return epochMillis + delta;
        } else {
            long epochMillis = System.currentTimeMillis();
            // Before API 17 the millisecond elapsed clock is scaled to nanoseconds to match
            // event.timestamp.
            long delta = (event.timestamp - SystemClock.elapsedRealtime() * 1000000L) / 1000000L;
            return epochMillis + delta;
        }
    }

    private static final int toAndroidSensorType(SensorType type) {
        switch (type) {
            case BAROMETER:
                return Sensor.TYPE_PRESSURE;
            case GYRO:
                return Sensor.TYPE_GYROSCOPE;
            case ACCELEROMETER:
                return Sensor.TYPE_ACCELEROMETER;
            default:
                return -1;
        }
    }




}
