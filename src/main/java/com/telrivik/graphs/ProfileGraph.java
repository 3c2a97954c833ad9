/*
 * Draws an altitude-over-time profile into a new bitmap of the configured size. Time is scaled to
 * span the full width, and altitude to span the lower 90% of the height. A closed path runs from
 * the bottom-left corner through every location to the bottom-right corner, and is then filled in
 * a single colour.
 */
package com.telrivik.graphs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;

import java.util.List;

/**
 * Renders a track's altitude over time off screen, as a filled profile on a white image.
 */
public class ProfileGraph {
    private final int width;
    private final int height;

    public ProfileGraph(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Bitmap render(CCTrack track) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        List<CCTrackLocation> locations = track.getLocations();
        // Fewer than two points cannot form a line, so the plain white image is returned.
        if (locations.size() < 2) {
            return bitmap;
        }
        double minAltitude = Double.MAX_VALUE;
        // Uses -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive
        // double, so tracks lying entirely below sea level still find their true maximum.
        double maxAltitude = -Double.MAX_VALUE;
        for (CCTrackLocation location : locations) {
            minAltitude = Math.min(minAltitude, location.getAltitude());
            maxAltitude = Math.max(maxAltitude, location.getAltitude());
        }
        double start = locations.get(0).getTimestamp();
        // Both spans are floored at 1 to avoid division by zero. A flat track at 1200 m gets
        // altitudeSpan 1, so every y equals height and the filled area is empty.
        double timeSpan = Math.max(locations.get(locations.size() - 1).getTimestamp() - start, 1.0);
        double altitudeSpan = Math.max(maxAltitude - minAltitude, 1.0);
        Path path = new Path();
        path.moveTo(0, height);
        for (CCTrackLocation location : locations) {
            float x = (float) ((location.getTimestamp() - start) / timeSpan * width);
            // Worked example: with height 100 and altitudes from 1000 to 1500 m, a point at 1250 m
            // gives y = 100 - 0.5*100*0.9 = 55. The peak lands at y 10, which leaves a margin
            // above it, because canvas y grows downward.
            float y = (float) (height - (location.getAltitude() - minAltitude) / altitudeSpan * height * 0.9);
            path.lineTo(x, y);
        }
        // Returning along the bottom edge makes the path enclose the area under the curve, which
        // the paint's default fill style then covers.
        path.lineTo(width, height);
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x33, 0x99, 0xCC));
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
