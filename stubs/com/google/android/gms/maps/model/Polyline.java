// Stand-in for Google Maps' Polyline: a line of points kept on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> map;
    private final int color;
    private final float width;
    private List<LatLng> points = new ArrayList<>();

    /** Made by GoogleMap.addPolyline; {@code map} is the map's line list, which remove() leaves. */
    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        this.map = map;
        this.color = options.color;
        this.width = options.width;
    }

    public void remove() {
        map.remove(this);
    }

    /** A copy the caller may change and hand back through setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
