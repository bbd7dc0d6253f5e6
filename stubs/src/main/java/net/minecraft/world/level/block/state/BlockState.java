// Stand-in for Minecraft: a block with its facing (stairs turn their shape to it).
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public record BlockState(Block block, String facing) {
    public BlockState(Block block) {
        this(block, "south");
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block.name().equals("air");
    }

    public FluidState getFluidState() {
        return new FluidState(block.fluid());
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        // Turn the south-facing shape about the block's centre to the facing.
        int turns = switch (facing) { case "west" -> 1; case "north" -> 2; case "east" -> 3; default -> 0; };
        List<AABB> boxes = block.shape().stream().map(b -> {
            AABB r = b;
            for (int i = 0; i < turns; i++) r = new AABB(1 - r.minZ, r.minY, r.minX, 1 - r.maxZ, r.maxY, r.maxX);
            return r;
        }).toList();
        return new VoxelShape(boxes);
    }

    public boolean isCollisionShapeFullBlock(Level level, BlockPos pos) {
        List<AABB> boxes = block.shape();
        // Only the single box's height and x width are checked here; Minecraft needs the shape to
        // fill the whole cube.
        return boxes.size() == 1 && boxes.get(0).getYsize() == 1 && boxes.get(0).maxX - boxes.get(0).minX == 1;
    }
}
