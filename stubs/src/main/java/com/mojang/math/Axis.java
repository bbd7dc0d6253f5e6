// Stand-in for Minecraft: the positive unit axes.
package com.mojang.math;

public record Axis(float x, float y, float z) {
    public static final Axis XP = new Axis(1, 0, 0);
    public static final Axis YP = new Axis(0, 1, 0);
    public static final Axis ZP = new Axis(0, 0, 1);
}
