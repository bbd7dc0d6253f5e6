// Stand-in for Minecraft: a texture drawn by code, uploaded on request.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture {
    private final NativeImage pixels;
    public int uploads;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height);
    }

    public NativeImage getPixels() { return pixels; }

    public void upload() { uploads++; }
}
