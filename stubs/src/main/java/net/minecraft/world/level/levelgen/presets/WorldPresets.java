// Stand-in for Minecraft: world presets; the stand-in world is one flat floor.
package net.minecraft.world.level.levelgen.presets;

public final class WorldPresets {
    private WorldPresets() {}

    public static String createNormalWorldDimensions() {
        return "flat";
    }
}
