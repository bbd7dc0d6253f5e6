// Stand-in for Minecraft: an ARGB image in memory.
package com.mojang.blaze3d.platform;

public class NativeImage {
    public final int width;
    public final int height;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /**
     * No bounds check here: an x past the width writes into the next row, where Minecraft's
     * NativeImage throws for points outside the image.
     */
    public void setPixel(int x, int y, int argb) { pixels[x + y * width] = argb; }

    public int getPixel(int x, int y) { return pixels[x + y * width]; }
}
