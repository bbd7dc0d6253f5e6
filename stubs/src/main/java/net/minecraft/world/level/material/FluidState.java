// Stand-in for Minecraft: the fluid in a block; the stand-in world holds only source blocks.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public record FluidState(String fluid) {
    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    public boolean is(TagKey tag) {
        return tag.members().contains(fluid);
    }

    /** A source block's surface sits 8/9 of a block up, 1 with the same fluid above. */
    public float getHeight(Level level, BlockPos pos) {
        if (isEmpty()) return 0;
        return level.getFluidState(pos.offset(0, 1, 0)).fluid.equals(fluid) ? 1.0f : 8.0f / 9.0f;
    }
}
