/*
 * Base sensor reading that keeps every field, including type and time, in one Bundle. Parceling is
 * therefore a single writeBundle and readBundle pair, and subclasses add typed getters over their
 * own keys.
 */
package com.telrivik.skitracks.recording.sensors;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SensorValue implements Parcelable {
    // Performs the reconstruction
    public static final Parcelable.Creator<SensorValue> CREATOR = new Parcelable.Creator<SensorValue>() {
        public SensorValue createFromParcel(Parcel in) {
            return new SensorValue(in);
        }

        public SensorValue[] newArray(int size) {
            return new SensorValue[size];
        }
    };
    // Creates the object by de-serializing it from the Parcel
    protected SensorValue(Parcel source) {
        properties = source.readBundle();
    }
    protected Bundle properties;

    protected SensorValue(Bundle properties, double timestamp) {
        // The Bundle passed in is kept rather than copied, and the timestamp written into it
        // overwrites any earlier time.
        this.properties = properties;
        this.properties.putDouble("com.telrivik.sensor-kit.sensorvalue.time", timestamp);
    }

    public double getTime() {
        return properties.getDouble("com.telrivik.sensor-kit.sensorvalue.time");
    }

    public SensorType getType() {
        // Returns null when no type key was stored, since the cast passes null through.
        return (SensorType)properties.getSerializable("com.telrivik.sensor-kit.sensorvalue.type");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(properties);
    }



}
