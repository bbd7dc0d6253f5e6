package dev.seldezo.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * A generated 64×64 player skin used by AvatarHandMixin to draw the first-person
 * arm as Mario's. The base layer is opaque skin colour, the overlay regions are
 * cleared, and both arm regions are painted.
 */
public final class MarioSkin {
    private MarioSkin() {}

    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("seldezo", "dynamic/mario_skin");

    private static final int RED = 0xFFE01010;
    private static final int RED_DARK = 0xFFB00C0C;
    private static final int WHITE = 0xFFF4F4F4;
    private static final int WHITE_DARK = 0xFFD8D8D8;
    private static final int SKIN = 0xFFFEC179;

    /**
     * The texture is built and registered only on the first get; later calls just return the ID.
     */
    private static boolean registered;

    public static Identifier get() {
        if (registered) return ID;
        registered = true;

        DynamicTexture texture = new DynamicTexture(() -> "SeldeZo Mario skin", 64, 64, true);
        NativeImage img = texture.getPixels();
        // The base is filled first so every pixel not cleared or painted below is opaque skin
        // colour.
        fill(img, 0, 0, 64, 64, SKIN);      // opaque baseline
        // Clear the overlay-layer regions.
        fill(img, 32, 0, 32, 16, 0);
        fill(img, 0, 32, 64, 16, 0);
        fill(img, 0, 48, 16, 16, 0);
        fill(img, 48, 48, 16, 16, 0);
        paintArm(img, 40, 16);               // right arm
        paintArm(img, 32, 48);               // left arm
        texture.upload();

        Minecraft.getInstance().getTextureManager().register(ID, texture);
        return ID;
    }

    /** A 4×4×12 arm cuboid in the 64×64 layout: red sleeve, white glove. */
    private static void paintArm(NativeImage img, int u, int v) {
        // Standard cuboid layout for a 4-wide arm: top at u+4, bottom at u+8, and four 4-wide
        // sides starting at row v+4.
        fill(img, u + 4, v, 4, 4, RED);      // top face
        fill(img, u + 8, v, 4, 4, WHITE);    // bottom face
        for (int side = 0; side < 4; side++) {
            int x = u + side * 4;
            fill(img, x, v + 4, 4, 8, side % 2 == 0 ? RED_DARK : RED);
            // Each 12-tall side is split into 8 rows of sleeve and 4 rows of glove.
            fill(img, x, v + 12, 4, 4, side % 2 == 0 ? WHITE_DARK : WHITE);
            // Drawn after the shaded glove fill so it overwrites that fill's top row; swapping the
            // two lines would lose it.
            fill(img, x, v + 12, 4, 1, WHITE); // first glove row: solid white
        }
    }

    /**
     * There is no bounds check, so callers must keep each rectangle within the 64×64 image.
     */
    private static void fill(NativeImage img, int x, int y, int w, int h, int argb) {
        for (int yy = y; yy < y + h; yy++) {
            for (int xx = x; xx < x + w; xx++) {
                img.setPixel(xx, yy, argb);
            }
        }
    }
}
