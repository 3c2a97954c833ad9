/*
 * Kinds of sensor a sensor or value can carry; HardwareSensor maps three of them to Android types.
 */
package com.telrivik.skitracks.recording.sensors;

public enum SensorType {
    UNKNOWN,
    BATTERY,
    GPS,
    BAROMETER,
    MOTION,
    COMPASS,
    GYRO,
    ACCELEROMETER,
    PROXIMITY,
    HRM,
    BIKE_CADENCE,
    BIKE_SPEED,
    BIKE_POWER,
    PEDOMETER
}
