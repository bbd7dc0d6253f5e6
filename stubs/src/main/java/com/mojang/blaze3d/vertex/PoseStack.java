// Stand-in for Minecraft: a stack of model transforms.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public Pose last() { return poses.peek(); }

    public void pushPose() {
        poses.push(new Pose(new Matrix4f(last().pose()), new Matrix3f(last().normal())));
    }

    public void popPose() { poses.pop(); }

    public void translate(float x, float y, float z) { last().pose().translate(x, y, z); }

    /**
     * Scales only the pose matrix, whereas Minecraft's PoseStack also rescales the normal matrix
     * by the inverse factors.
     */
    public void scale(float x, float y, float z) { last().pose().scale(x, y, z); }

    public void rotate(Quaternionf q) {
        last().pose().rotate(q);
        last().normal().rotate(q);
    }

    public void rotateDegrees(Axis axis, float degrees) {
        rotate(new Quaternionf().rotationAxis((float) Math.toRadians(degrees), axis.x(), axis.y(), axis.z()));
    }

    public record Pose(Matrix4f pose, Matrix3f normal) {}
}
