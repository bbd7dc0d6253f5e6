// Stand-in for Minecraft: the player model, its held item and the first-person arm.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public class AvatarRenderer {
    public static final Identifier DEFAULT_SKIN = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");

    public void extractRenderState(Player player, AvatarRenderState state, float partialTick) {
        state.id = player.getId();
        state.bodyRot = player.yBodyRot;
        // Light is fixed at full brightness in this stub, whereas the game reads the light level
        // at the player's position.
        state.lightCoords = 0xF000F0;
        state.hasRedOverlay = player.hurtTime > 0;
        state.rightHandItemState.item = player.mainHand;
    }

    public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0f);
        // The model is six named parts submitted flat in this stub, whereas the game poses a full
        // player model.
        for (String part : new String[] {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            collector.submitModelPart(part, poseStack, RenderTypes.entityTranslucent(DEFAULT_SKIN), state.lightCoords, overlay);
        }
        if (!state.rightHandItemState.isEmpty()) {
            state.rightHandItemState.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        }
    }

    public void renderRightHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skinTexture, boolean hasSleeve) {
        renderHand(poseStack, collector, light, skinTexture, hasSleeve);
    }

    private void renderHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skinTexture, boolean hasSleeve) {
        collector.submitModelPart("right_arm", poseStack, RenderTypes.entityTranslucent(skinTexture), light, OverlayTexture.NO_OVERLAY);
        if (hasSleeve) {
            collector.submitModelPart("right_sleeve", poseStack, RenderTypes.entityTranslucent(skinTexture), light, OverlayTexture.NO_OVERLAY);
        }
    }
}
