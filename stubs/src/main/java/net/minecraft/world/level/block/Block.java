// Stand-in for Minecraft: a block kind with its collision boxes (block-local) and friction.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.phys.AABB;

public record Block(String name, List<AABB> shape, float getFriction, String fluid) {}
