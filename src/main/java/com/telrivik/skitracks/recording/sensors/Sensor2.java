/*
 * Keeps a sensor's type, a state flag and the wall time of its last publish. Every published value
 * reaches the app through the default EventBus, wrapped in a ValueEvent. Subclasses drive the
 * state through setActive during start and stop.
 */
package com.telrivik.skitracks.recording.sensors;

import android.content.Context;

import org.joda.time.DateTime;

/**
 * Shared lifecycle and publishing for sensors; start and stop do nothing here, and setActive marks
 * the sensor active or back to ready.
 */
public abstract class Sensor2 {

    private SensorState state;
    private SensorType type;
    private String name;
    private double lastTime;


    public Sensor2(SensorType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public SensorType getType() {
        return type;
    }

    public void start(Context context) {

    }

    public void setActive(boolean active) {
        state = active ? SensorState.ACTIVE : SensorState.READY;
    }

    public void stop() {

    }

    /**
     * state is set only by setActive, so all three checks are false before the first start.
     */
    public boolean isActive() {
        return state == SensorState.ACTIVE;
    }

    public boolean isReady() {
        return state == SensorState.READY;
    }

    public boolean isStale() {
        return state == SensorState.STALE;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        if (name != null) {
            // Output looks like ":name 12.5 active". With a null name and READY state before any
            // publish, it is " 0.0 ok".
            string.append(String.format(":%s", name));
        }
        string.append(String.format(" %s", lastTime));

        if (isActive()) {
            string.append(" active");
        }
        if (isStale()) {
            string.append(" stale");
        }
        if (isReady()) {
            string.append(" ok");
        }
        return string.toString();
    }

    public void setLastTime(double timestamp) {
        lastTime = timestamp;
    }

    public void publish(SensorValue value) {
        // lastTime records when the value was published, as fractional seconds of wall time, not
        // the value's own time field.
        double ts = DateTime.now().getMillis() / 1000.0;
        setLastTime(ts);
        org.greenrobot.eventbus.EventBus.getDefault().post(new ValueEvent(value));
    }


    public enum SensorState {
        NOT_AVAILABLE(0), READY(1), ACTIVE(2), STALE(3), ERROR(4);

        SensorState(int value) {}
    }

    /**
     * As a non-static inner class, each event also holds a reference to the publishing sensor.
     */
    public class ValueEvent {
        public SensorValue value;

        public ValueEvent(SensorValue value) {
            this.value = value;
        }
    }
}
