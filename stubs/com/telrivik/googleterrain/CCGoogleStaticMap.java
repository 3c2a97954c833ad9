package com.telrivik.googleterrain;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.telrivik.skitracks.CoreApplication;

import java.io.IOException;

/**
 * Stand-in for the in-house googleterrain library's static map (it fetched a terrain image from a
 * map server, which cannot be had here): picks the largest Web Mercator zoom at which the bounding
 * box fits the image, projects points onto it, and renders a plain terrain-coloured background in
 * place of the fetched image.
 */
public class CCGoogleStaticMap {

    public enum MapType {
        MAP_TYPE_TERRAIN(0xFFE8E4D8);

        final int background;

        MapType(int background) {
            this.background = background;
        }
    }

    public static class NoInternetException extends Exception {
        NoInternetException() {
            super("No internet connection");
        }
    }

    private static final int TILE_SIZE = 256;
    private static final int MAX_ZOOM = 21;

    private final ImageSize size;
    private final MapType mapType;
    private final double centerLatitude;
    private final double centerLongitude;
    private final int zoom;

    private CCGoogleStaticMap(ImageSize size, LatLngBounds2 bounds, MapType mapType) {
        this.size = size;
        this.mapType = mapType;
        this.centerLatitude = (bounds.minLatitude + bounds.maxLatitude) / 2.0;
        this.centerLongitude = (bounds.minLongitude + bounds.maxLongitude) / 2.0;
        int fit = 0;
        for (int z = 0; z <= MAX_ZOOM; z++) {
            double scale = TILE_SIZE * Math.pow(2, z);
            double width = (bounds.maxLongitude - bounds.minLongitude) / 360.0 * scale;
            double height = (mercatorY(bounds.minLatitude) - mercatorY(bounds.maxLatitude)) * scale;
            if (width > size.width || height > size.height) {
                break;
            }
            fit = z;
        }
        this.zoom = fit;
    }

    public static CCGoogleStaticMap create(ImageSize size, LatLngBounds2 bounds, MapType mapType) {
        return new CCGoogleStaticMap(size, bounds, mapType);
    }

    /** Fraction of the world height (0 at the top) of a latitude in the Web Mercator projection. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Pixel position of a point on the rendered image. */
    PointF toPixel(MapPoint point) {
        double scale = TILE_SIZE * Math.pow(2, zoom);
        double x = (point.longitude - centerLongitude) / 360.0 * scale + size.width / 2.0;
        double y = (mercatorY(point.latitude) - mercatorY(centerLatitude)) * scale + size.height / 2.0;
        return new PointF((float) x, (float) y);
    }

    public Bitmap render() throws IOException, NoInternetException {
        if (!((CoreApplication) CoreApplication.getAppContext()).isNetworkConnected()) {
            throw new NoInternetException();
        }
        Bitmap bitmap = Bitmap.createBitmap((int) size.width, (int) size.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(mapType.background);
        return bitmap;
    }
}
