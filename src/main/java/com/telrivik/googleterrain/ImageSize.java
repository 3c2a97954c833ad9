package com.telrivik.googleterrain;

/**
 * Size of a rendered map image in pixels.
 */
public class ImageSize {
    public final float width;
    public final float height;

    public ImageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
