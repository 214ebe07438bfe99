// Stand-in for the host class com.mojang.blaze3d.platform.NativeImage.
package com.mojang.blaze3d.platform;

// Pixels held in an int array, one ABGR int per pixel, row by row.
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // The clear flag is ignored; Java arrays always start zeroed.
        this.pixels = new int[width * height];
    }

    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        this.pixels[y * this.width + x] = abgr;
    }

    private void check(int x, int y) {
        if (this.pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= this.width || y >= this.height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + this.width + ", " + this.height + ")");
    }

    @Override
    public void close() {
        this.pixels = null;
    }
}
