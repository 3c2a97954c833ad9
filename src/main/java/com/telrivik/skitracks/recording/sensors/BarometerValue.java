/*
 * A barometer reading that stores pressure, altitude, accuracy, type and time as entries in the
 * inherited Bundle, so parceling needs no extra fields. The Builder fills a Bundle under fixed
 * keys and hands it to the base constructor, which adds the timestamp. The getters read the same
 * keys back.
 */
package com.telrivik.skitracks.recording.sensors;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class BarometerValue extends SensorValue {

    // Performs the reconstruction
    public static final Parcelable.Creator<BarometerValue> CREATOR = new Parcelable.Creator<BarometerValue>() {
        public BarometerValue createFromParcel(Parcel in) {
            return new BarometerValue(in);
        }

        public BarometerValue[] newArray(int size) {
            return new BarometerValue[size];
        }
    };
    // Creates the object by de-serializing it from the Parcel
    protected BarometerValue(Parcel source) {
        super(source);
    }
    private BarometerValue(Bundle bundle, double timestamp) {
        super(bundle, timestamp);
    }

    /**
     * Returns 0 if setAltitude was never called, since Bundle.getFloat defaults to 0. The other
     * getters behave the same way when their key is missing.
     */
    public float getAltitude() {
        return properties.getFloat("com.telrivik.sensor-kit.barometervalue.altitude");
    }

    public float getPressure() {
        return properties.getFloat("com.telrivik.sensor-kit.barometervalue.pressure");
    }

    public int getAccuracy() {
        return properties.getInt("com.telrivik.sensor-kit.sensoraccuracy");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BarometerValue{" +
                "properties=" + properties +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing beyond the Bundle is written, which matches the Parcel constructor reading only
        // the Bundle back.
        super.writeToParcel(dest, flags);
    }

    public static class Builder {
        private Bundle bundle;
        private double timestamp;

        /**
         * The type is stored up front, so getType on any built value reports BAROMETER.
         */
        public Builder(double timestamp) {
            bundle = new Bundle();
            bundle.putSerializable("com.telrivik.sensor-kit.sensorvalue.type", SensorType.BAROMETER);
            this.timestamp = timestamp;
        }

        public Builder setAltitude(float altitude) {
            bundle.putFloat("com.telrivik.sensor-kit.barometervalue.altitude", altitude);
            return this;
        }

        public Builder setPressure(float pressure) {
            bundle.putFloat("com.telrivik.sensor-kit.barometervalue.pressure", pressure);
            return this;
        }

        public Builder setAccuracy(int accuracy) {
            bundle.putInt("com.telrivik.sensor-kit.sensoraccuracy", accuracy);
            return this;
        }

        /**
         * The value keeps this builder's Bundle itself, so setter calls on the same builder after
         * build also change values already built.
         */
        public BarometerValue build() {
            return new BarometerValue(bundle, timestamp);
        }


    }
}
