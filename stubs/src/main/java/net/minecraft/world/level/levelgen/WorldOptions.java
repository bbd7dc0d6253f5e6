// Stand-in for Minecraft: a new world's generation options.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed) {}
