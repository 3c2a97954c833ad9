// Stand-in for Google Maps' CameraUpdate: a camera move, either to a point at a zoom or to fit bounds
// into a view of a given size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Resolves the move here into a CameraPosition, with zoom capped at a fixed 21. In Google Maps the
 * update stays opaque until the map applies it, and the top zoom varies by place and map type.
 */
public final class CameraUpdate {
    private static final double TILE_SIZE = 256;
    private static final float MAX_ZOOM = 21f;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(CameraPosition position) {
        this(position, null, 0, 0, 0);
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this(null, bounds, width, height, padding);
    }

    private CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after the move: bounds are centred and zoomed (Web Mercator, 256 px tiles) to fit. */
    CameraPosition resolve() {
        if (position != null) {
            return position;
        }
        int usableWidth = width - 2 * padding;
        int usableHeight = height - 2 * padding;
        if (usableWidth <= 0 || usableHeight <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        double zoomX = log2(usableWidth / (TILE_SIZE * (east - west)));
        double zoomY = log2(usableHeight / (TILE_SIZE * (south - north)));
        float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        double centreY = (north + south) / 2;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centreY))));
        double longitude = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
        return CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), zoom);
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
