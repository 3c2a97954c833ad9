/*
 * Reads the device pressure sensor and turns each reading into a BarometerValue. The value holds
 * the pressure, an altitude derived from it and the last reported accuracy, and is then published
 * through the shared sensor pipeline.
 */
package com.telrivik.skitracks.recording.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class BarometerSensor extends HardwareSensor implements SensorEventListener {

    public BarometerSensor() {

        super(SensorType.BAROMETER, "barometer");
    }

    public static boolean isAvailable(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return manager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    public SensorValue createValue(double timestamp, SensorEvent event, int accuracy) {
        // Altitude assumes a sea-level pressure of 1013.25 hPa, so weather changes shift it. A
        // reading of 900 hPa gives about 989 m, and 1013.25 gives 0.
        final float kStandardAtmosPressure = 1013.25f;
        float altitude = SensorManager.getAltitude(kStandardAtmosPressure, event.values[0]);
        BarometerValue.Builder builder = new BarometerValue.Builder(timestamp);
        builder.setPressure(event.values[0]);
        builder.setAltitude(altitude);
        builder.setAccuracy(accuracy);
        return builder.build();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Milliseconds become fractional seconds, so 1500 ms becomes 1.5.
        double timestamp = toEpochMillis(event) / 1000.0;
        publish(createValue(timestamp, event, accuracy));
    }
}
