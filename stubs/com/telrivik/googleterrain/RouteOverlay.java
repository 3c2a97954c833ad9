package com.telrivik.googleterrain;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.List;

/**
 * Stand-in for the in-house googleterrain library (not in this tree): the route drawn over a static map.
 *
 * Draws a route as a line over a static map image.
 */
public class RouteOverlay {
    private final List<MapPoint> points;

    private RouteOverlay(List<MapPoint> points) {
        this.points = points;
    }

    public static RouteOverlay create(List<MapPoint> points) {
        return new RouteOverlay(points);
    }

    /** Returns a copy of the map image with the route drawn on it. */
    public Bitmap draw(CCGoogleStaticMap map, Bitmap mapImage) {
        Bitmap image = mapImage.copy(Bitmap.Config.ARGB_8888, true);
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF pixel = map.toPixel(points.get(i));
            if (i == 0) {
                path.moveTo(pixel.x, pixel.y);
            } else {
                path.lineTo(pixel.x, pixel.y);
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(Color.RED);
        new Canvas(image).drawPath(path, paint);
        return image;
    }
}
