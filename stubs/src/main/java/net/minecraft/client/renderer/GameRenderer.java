// Stand-in for Minecraft: each frame places the camera and submits the players (third person), the hand
// (first person) and the inventory avatar into a collector that only counts what it is given.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    public long vertices;
    public long parts;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera mainCamera() { return mainCamera; }

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    public void update(DeltaTracker deltaTracker) {
        if (minecraft.player != null) mainCamera.alignWithEntity(minecraft.player, deltaTracker.getGameTimeDeltaPartialTick(true));
    }

    public void render(DeltaTracker deltaTracker) {
        if (minecraft.level == null) return;
        SubmitNodeCollector collector = new Counter();
        AvatarRenderer renderer = minecraft.avatarRenderer;
        if (minecraft.options.getCameraType().isFirstPerson()) {
            renderer.renderRightHand(new PoseStack(), collector, 0xF000F0, AvatarRenderer.DEFAULT_SKIN, true);
        } else {
            for (Entity e : minecraft.level.entities) {
                if (e instanceof Player p) {
                    AvatarRenderState state = new AvatarRenderState();
                    renderer.extractRenderState(p, state, deltaTracker.getGameTimeDeltaPartialTick(true));
                    renderer.submit(state, new PoseStack(), collector);
                }
            }
        }
        if (minecraft.gui.screen() instanceof InventoryScreen inventory) inventory.render(collector, 0, 0);
    }

    /**
     * This stub draws nothing: each submitted model part only adds one to parts and each vertex
     * only adds one to vertices, whereas the game's collector queues submissions to be drawn later
     * in the frame.
     */
    private final class Counter implements SubmitNodeCollector, VertexConsumer {
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            renderer.render(poseStack.last(), this);
        }

        public void submitModelPart(String part, PoseStack poseStack, RenderType renderType, int light, int overlay) { parts++; }

        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { vertices++; return this; }
        public VertexConsumer setColor(int argb) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setOverlay(int overlay) { return this; }
        public VertexConsumer setLight(int light) { return this; }
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
    }
}
