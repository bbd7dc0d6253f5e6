// Stand-in for Minecraft: fluid tags.
package net.minecraft.tags;

import java.util.Set;

public final class FluidTags {
    private FluidTags() {}

    /**
     * Holds only water in this stub, whereas the game's tag also includes flowing water.
     */
    public static final TagKey WATER = new TagKey("water", Set.of("water"));
    public static final TagKey LAVA = new TagKey("lava", Set.of("lava"));
}
