/*
 * Builds Mario's mesh from the current sim frame and submits it for one avatar render state.
 * Vertex positions are blended with the previous frame by MarioClient.alpha, made relative to the
 * blended root, and scaled into blocks. Each textured triangle's colour and UVs are resolved to a
 * MarioTexture cell, and that texture is uploaded before the geometry is submitted. States added
 * through markGui get the mesh turned to their body yaw and draw no held item. Other states also
 * draw the right-hand item at Mario's hand matrix.
 */
package dev.seldezo.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.seldezo.client.MarioClient;
import dev.seldezo.client.sm64.MarioSim;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the Mario sim mesh for an avatar render state.
 *
 * Vertices are interpolated between the previous and current sim frames and
 * emitted relative to Mario's interpolated root position, scaled from sim units
 * to blocks.
 */
public final class MarioRenderer {
    private MarioRenderer() {}

    /** Placement of the held item relative to Mario's hand. */
    public static float itemScale = 0.55f;
    public static float itemOffX = 0f, itemOffY = 0f, itemOffZ = 0f;
    public static float itemRotX = -90f;
    public static float itemRotY = 180f;
    public static float itemRotZ = 0f;

    /** Set while GUI avatar states are being extracted. */
    public static boolean extractingForGui;

    /**
     * Weak keys let marked states drop out once nothing else references them; membership alone
     * selects the GUI path in submit.
     */
    private static final Set<AvatarRenderState> GUI_STATES =
            Collections.newSetFromMap(new WeakHashMap<>());

    public static void markGui(AvatarRenderState state) { GUI_STATES.add(state); }

    public static void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        MarioSim sim = MarioClient.sim();
        MarioTexture texture = MarioClient.texture();
        // Nothing is drawn until there is a sim, a texture and a valid current frame.
        if (sim == null || texture == null || !sim.current.valid) return;
        MarioSim.MarioFrameData cur = sim.current;
        // The previous frame is used only when it is valid and has the same triangle count;
        // otherwise both ends of every lerp are the current frame, so values come out unchanged
        // and no array is indexed past its length.
        MarioSim.MarioFrameData prev = sim.previous.valid && sim.previous.triangles == cur.triangles
                ? sim.previous : cur;
        float a = MarioClient.alpha();
        int tris = cur.triangles;
        // Sim units to blocks: 100 units equal one block.
        final float s = 0.01f;
        float rootX = Mth.lerp(a, prev.pos[0], cur.pos[0]);
        float rootY = Mth.lerp(a, prev.pos[1], cur.pos[1]);
        float rootZ = Mth.lerp(a, prev.pos[2], cur.pos[2]);

        // Three vertices per triangle: three floats each for position and normal, two for UV, and
        // one packed ARGB colour per vertex.
        float[] pos = new float[tris * 9];
        float[] nor = new float[tris * 9];
        float[] uv = new float[tris * 6];
        int[] col = new int[tris * 3];
        for (int i = 0; i < tris * 3; i++) {
            int p = 3 * i;
            pos[p]     = (Mth.lerp(a, prev.positions[p],     cur.positions[p])     - rootX) * s;
            pos[p + 1] = (Mth.lerp(a, prev.positions[p + 1], cur.positions[p + 1]) - rootY) * s;
            pos[p + 2] = (Mth.lerp(a, prev.positions[p + 2], cur.positions[p + 2]) - rootZ) * s;
            // Normals come from the current frame only and are not interpolated.
            nor[p] = cur.normals[p]; nor[p + 1] = cur.normals[p + 1]; nor[p + 2] = cur.normals[p + 2];
        }

        // GUI avatars: turn the mesh from Mario's facing to the avatar's body yaw.
        boolean gui = GUI_STATES.contains(state);
        if (gui) {
            float currentYaw = -cur.faceAngle * Mth.RAD_TO_DEG;
            // phi is Mario's facing minus the avatar's body yaw, both in degrees; for example
            // faceAngle 0 and bodyRot 90 give phi of -90 degrees, applied below as a rotation of x
            // and z about the vertical axis.
            float phi = (currentYaw - state.bodyRot) * Mth.DEG_TO_RAD;
            float c = Mth.cos(phi), sn = Mth.sin(phi);
            for (int i = 0; i < tris * 3; i++) {
                int p = 3 * i;
                float x = pos[p], z = pos[p + 2];
                pos[p] = x * c + z * sn;
                pos[p + 2] = -x * sn + z * c;
                x = nor[p]; z = nor[p + 2];
                nor[p] = x * c + z * sn;
                nor[p + 2] = -x * sn + z * c;
            }
        }

        for (int t = 0; t < tris; t++) {
            float r = cur.colors[9 * t], g = cur.colors[9 * t + 1], b = cur.colors[9 * t + 2];
            float u0 = cur.uvs[6 * t], u1 = cur.uvs[6 * t + 2], u2 = cur.uvs[6 * t + 4];
            // A triangle counts as untextured only when all three U values and the first V are at
            // least 1.
            boolean textured = !(u0 >= 1f && u1 >= 1f && u2 >= 1f && cur.uvs[6 * t + 1] >= 1f);
            if (!textured) {
                // Vertex colour packed to opaque ARGB; for example r 1, g 0.5, b 0 gives
                // 0xFFFF8000.
                int c = 0xFF000000 | (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
                for (int v = 0; v < 3; v++) {
                    col[3 * t + v] = c;
                    uv[6 * t + 2 * v] = MarioTexture.WHITE_U;
                    uv[6 * t + 2 * v + 1] = MarioTexture.WHITE_V;
                }
                continue;
            }
            // The average U picks one of the 11 source tiles.
            int texIndex = Mth.clamp((int) Math.floor((u0 + u1 + u2) / 3f * 11f), 0, 10);
            int slot = texture.slotFor(texIndex, r, g, b);
            for (int v = 0; v < 3; v++) {
                // Tile-local U is U times 11 minus the tile index, so U 0.5 in tile 5 becomes 0.5;
                // clamping below 1 keeps sampling inside the cell.
                float lu = Mth.clamp(cur.uvs[6 * t + 2 * v] * 11f - texIndex, 0f, 0.999f);
                float lv = Mth.clamp(cur.uvs[6 * t + 2 * v + 1], 0f, 0.999f);
                col[3 * t + v] = 0xFFFFFFFF;
                uv[6 * t + 2 * v] = texture.slotU(slot, lu);
                uv[6 * t + 2 * v + 1] = texture.slotV(slot, lv);
            }
        }
        // Must follow every slotFor call above, so that cells painted this frame are on the GPU
        // before the geometry draws.
        texture.uploadIfDirty();

        int light = state.lightCoords;
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0f);
        // The arrays are captured by the callback, which emits them when the collector processes
        // the submission.
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(MarioTexture.ID),
                (pose, vc) -> emit(pose, vc, tris, pos, nor, uv, col, light, overlay));

        if (!gui) {
            submitHeldItem(state, poseStack, collector, cur, prev, a, rootX, rootY, rootZ);
        }
    }

    /** Each triangle is emitted as a quad with its last vertex repeated. */
    private static void emit(PoseStack.Pose pose, VertexConsumer vc, int tris,
                             float[] pos, float[] nor, float[] uv, int[] col, int light, int overlay) {
        for (int t = 0; t < tris; t++) {
            for (int k = 0; k < 4; k++) {
                // For k equal to 3, this index repeats vertex 2, turning each triangle into a
                // degenerate quad.
                int v = 3 * t + Math.min(k, 2);
                vc.addVertex(pose, pos[3 * v], pos[3 * v + 1], pos[3 * v + 2])
                        .setColor(col[v])
                        .setUv(uv[2 * v], uv[2 * v + 1])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(pose, nor[3 * v], nor[3 * v + 1], nor[3 * v + 2]);
            }
        }
    }

    private static void submitHeldItem(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                                       MarioSim.MarioFrameData cur, MarioSim.MarioFrameData prev,
                                       float a, float rootX, float rootY, float rootZ) {
        // Only the right-hand item is drawn, and only when the sim frame carries a hand matrix.
        if (state.rightHandItemState == null || state.rightHandItemState.isEmpty() || !cur.hasHeld) return;
        float[] m = cur.held;
        float s = 0.01f;
        // Without a previous hand matrix, the current one is used for both ends of the lerp.
        float[] pm = prev.hasHeld ? prev.held : m;
        // Elements 12 to 14 hold the hand's translation, placed relative to the same blended root
        // as the mesh.
        float hx = (Mth.lerp(a, pm[12], m[12]) - rootX) * s;
        float hy = (Mth.lerp(a, pm[13], m[13]) - rootY) * s;
        float hz = (Mth.lerp(a, pm[14], m[14]) - rootZ) * s;

        // Normalise the hand matrix columns to unit axes so only its rotation is applied.
        Matrix4f mat = new Matrix4f().set(m);
        Vector3f cx = new Vector3f(mat.m00(), mat.m01(), mat.m02()).normalize();
        Vector3f cy = new Vector3f(mat.m10(), mat.m11(), mat.m12()).normalize();
        Vector3f cz = new Vector3f(mat.m20(), mat.m21(), mat.m22()).normalize();
        // Built from the normalised axes, the quaternion drops any scale in the sim's hand matrix.
        Quaternionf rot = new Matrix3f(cx, cy, cz).getNormalizedRotation(new Quaternionf());

        // Push and pop keep the item transforms from affecting later submissions on this stack.
        poseStack.pushPose();
        poseStack.translate(hx, hy, hz);
        poseStack.rotate(rot);
        // The tuning offsets and rotations act in hand-local space after the hand rotation, and
        // scale is applied last.
        poseStack.translate(itemOffX, itemOffY, itemOffZ);
        poseStack.rotateDegrees(Axis.XP, itemRotX);
        poseStack.rotateDegrees(Axis.YP, itemRotY);
        poseStack.rotateDegrees(Axis.ZP, itemRotZ);
        poseStack.scale(itemScale, itemScale, itemScale);
        state.rightHandItemState.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
    }
}
