package com.telrivik.googleterrain;

/**
 * Stand-in for the in-house googleterrain library (not in this tree): an image size.
 *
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
