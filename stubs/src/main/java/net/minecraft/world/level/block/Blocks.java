// Stand-in for Minecraft: the blocks the stand-in world knows, by name.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.AABB;

public final class Blocks {
    private Blocks() {}

    private static final List<AABB> FULL = List.of(new AABB(0, 0, 0, 1, 1, 1));

    public static final Block AIR = new Block("air", List.of(), 0.6f, "");
    public static final Block STONE = new Block("stone", FULL, 0.6f, "");
    public static final Block BRICKS = new Block("bricks", FULL, 0.6f, "");
    public static final Block OAK_PLANKS = new Block("oak_planks", FULL, 0.6f, "");
    public static final Block OAK_SLAB = new Block("oak_slab", List.of(new AABB(0, 0, 0, 1, 0.5, 1)), 0.6f, "");
    /** Stairs: the bottom half, the top half on the side they face (shape of facing=south here). */
    public static final Block OAK_STAIRS = new Block("oak_stairs",
            List.of(new AABB(0, 0, 0, 1, 0.5, 1), new AABB(0, 0.5, 0.5, 1, 1, 1)), 0.6f, "");
    public static final Block ICE = new Block("ice", FULL, 0.98f, "");
    public static final Block BLUE_ICE = new Block("blue_ice", FULL, 0.989f, "");
    public static final Block WATER = new Block("water", List.of(), 0.6f, "water");
    public static final Block LAVA = new Block("lava", List.of(), 0.6f, "lava");

    /**
     * Only these ten blocks exist here; Minecraft's registry holds every block.
     */
    public static final Map<String, Block> BY_NAME = Map.of("air", AIR, "stone", STONE, "bricks", BRICKS,
            "oak_planks", OAK_PLANKS, "oak_slab", OAK_SLAB, "oak_stairs", OAK_STAIRS, "ice", ICE,
            "blue_ice", BLUE_ICE, "water", WATER, "lava", LAVA);
}
