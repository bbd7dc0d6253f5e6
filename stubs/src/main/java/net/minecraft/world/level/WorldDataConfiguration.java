// Stand-in for Minecraft: a world's enabled data packs.
package net.minecraft.world.level;

public record WorldDataConfiguration(String dataPacks) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration("vanilla");
}
