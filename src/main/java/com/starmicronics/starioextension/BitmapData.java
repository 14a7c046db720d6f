package com.starmicronics.starioextension;

/**
 * A black and white image: one flag per dot, set for a dot to print.
 */
class BitmapData {
    private final int width;
    private final int height;
    private final boolean[] pixels;

    BitmapData(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new boolean[width * height];
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void setPixel(int x, int y, boolean set) {
        pixels[y * width + x] = set;
    }

    /** False outside the image, so the encoders may read whole bytes and bands past its edge. */
    boolean isPixelSet(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height && pixels[y * width + x];
    }
}
