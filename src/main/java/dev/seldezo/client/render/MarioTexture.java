package dev.seldezo.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import dev.seldezo.client.sm64.LibSM64;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * A dynamic 512×512 atlas of 64×64 cells. Each (source texture, base colour)
 * pair gets its own cell, composited on first use. Cell 0 is plain white; once
 * all cells are taken, further pairs fall back to cell 0.
 */
public final class MarioTexture {
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("seldezo", "dynamic/mario");

    private static final int SLOT = 64;
    private static final int COLS = 8, ROWS = 8;
    private static final int SIZE = SLOT * COLS; // 512
    private static final int TEX_WINGS_1 = 9, TEX_WINGS_2 = 10; // wing textures, drawn with their alpha

    /** RGBA source atlas: 11 tiles of 64×64 side by side (704 px wide). */
    private final byte[] atlas;
    private final Map<Long, Integer> slots = new HashMap<>(); // packed (tex,rgb) → slot
    private DynamicTexture texture;
    private boolean dirty;

    /** A point inside the white cell, for untextured faces tinted by vertex colour. */
    public static final float WHITE_U = 0.0625f, WHITE_V = 0.0625f;

    public MarioTexture(byte[] rgbaAtlas) {
        this.atlas = rgbaAtlas;
    }

    private void ensureTexture() {
        if (texture != null) return;
        texture = new DynamicTexture(() -> "SeldeZo Mario", SIZE, SIZE, true);
        NativeImage img = texture.getPixels();
        // Cell 0: plain white for untextured faces.
        for (int y = 0; y < SLOT; y++) {
            for (int x = 0; x < SLOT; x++) {
                img.setPixel(x, y, 0xFFFFFFFF);
            }
        }
        Minecraft.getInstance().getTextureManager().register(ID, texture);
        // Marked dirty so the first upload sends the white cell.
        dirty = true;
    }

    /** Cell for this (source texture, colour) pair, compositing it on first use. */
    public int slotFor(int texIndex, float r, float g, float b) {
        ensureTexture();
        int ri = Math.round(r * 255), gi = Math.round(g * 255), bi = Math.round(b * 255);
        // The texture index sits from bit 24 up, then 8 bits each for red, green and blue. For
        // example, tile 5 with (255, 0, 0) gives 0x5FF0000.
        long key = ((long) texIndex << 24) | ((long) ri << 16) | ((long) gi << 8) | bi;
        Integer slot = slots.get(key);
        if (slot != null) return slot;
        // Cells are handed out in order of first use, starting at 1.
        int s = 1 + slots.size(); // 0 is the white cell
        // Only 63 pairs get their own cell. Later pairs are not stored, so each lookup falls
        // through to here again and returns the white cell.
        if (s >= COLS * ROWS) return 0; // out of cells: fall back to the white cell
        slots.put(key, s);
        paint(s, texIndex, ri, gi, bi);
        return s;
    }

    private void paint(int slot, int texIndex, int r, int g, int b) {
        NativeImage img = texture.getPixels();
        // For example, slot 9 is column 1, row 1, so its pixel origin is (64, 64).
        int ox = (slot % COLS) * SLOT, oy = (slot / COLS) * SLOT;
        boolean cutout = texIndex == TEX_WINGS_1 || texIndex == TEX_WINGS_2;
        for (int y = 0; y < SLOT; y++) {
            for (int x = 0; x < SLOT; x++) {
                // This needs an atlas of at least 704 × 64 × 4 bytes: 4 bytes per pixel, a row
                // stride of 704 px, and tile offset texIndex × 64.
                int i = (texIndex * SLOT + x + y * LibSM64.TEXTURE_WIDTH) * 4; // source atlas is 11 tiles wide
                int tr = atlas[i] & 0xFF, tg = atlas[i + 1] & 0xFF, tb = atlas[i + 2] & 0xFF;
                int ta = atlas[i + 3] & 0xFF;
                int argb;
                if (cutout) {
                    // Keep the texture's alpha and tint its colour by the base colour.
                    argb = (ta << 24) | (tr * r / 255 << 16) | (tg * g / 255 << 8) | (tb * b / 255);
                } else {
                    // Blend the texture over the base colour by its alpha; result is opaque.
                    int or = (tr * ta + r * (255 - ta)) / 255;
                    int og = (tg * ta + g * (255 - ta)) / 255;
                    int ob = (tb * ta + b * (255 - ta)) / 255;
                    argb = 0xFF000000 | (or << 16) | (og << 8) | ob;
                }
                img.setPixel(ox + x, oy + y, argb);
            }
        }
        dirty = true;
    }

    /** Maps a cell-local (u,v) in [0,1] to the atlas UV of the given cell. */
    public float slotU(int slot, float localU) {
        // For example, slot 9 with local U 0.5 gives (64 + 32) / 512 = 0.1875.
        return ((slot % COLS) * SLOT + localU * SLOT) / SIZE;
    }

    public float slotV(int slot, float localV) {
        return ((slot / COLS) * SLOT + localV * SLOT) / SIZE;
    }

    public void uploadIfDirty() {
        // This also creates the texture, so upload works even when no textured triangle ever
        // called slotFor.
        ensureTexture();
        if (dirty) {
            texture.upload();
            dirty = false;
        }
    }

    /**
     * The texture is released and all cells are forgotten. The next use rebuilds the white cell
     * and re-composites pairs on demand.
     */
    public void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(ID);
            texture = null;
        }
        slots.clear();
    }
}
