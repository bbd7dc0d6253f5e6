// Stand-in for Minecraft: collects what a frame draws, drawn later.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector {
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);

    /**
     * The part is named by a string in this stub, whereas the game passes a ModelPart.
     */
    void submitModelPart(String part, PoseStack poseStack, RenderType renderType, int light, int overlay);

    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
