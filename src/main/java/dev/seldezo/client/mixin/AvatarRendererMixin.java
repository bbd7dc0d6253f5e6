/*
 * Draws the local Mario player as the Mario mesh and marks render states built for the inventory
 * screen. At the tail of extractRenderState, the state is marked as a GUI state while
 * MarioRenderer.extractingForGui is set. At the head of submit, the local player's state goes to
 * MarioRenderer.submit and vanilla submission is cancelled.
 */
package dev.seldezo.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.seldezo.client.MarioClient;
import dev.seldezo.client.render.MarioRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The Mario player's avatar is drawn as the Mario mesh instead of the player model; states
 * extracted for the inventory screen are marked as GUI states.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void seldezo$markGui(Player player, AvatarRenderState state, float partialTick, CallbackInfo ci) {
        // Injecting at TAIL lets vanilla fill the state first, so its writes cannot undo the mark.
        if (MarioRenderer.extractingForGui) {
            MarioRenderer.markGui(state);
        }
    }

    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void seldezo$submitMario(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Only the state whose id matches the local player, while that player is Mario, is taken
        // over; every other avatar renders normally.
        if (mc.player != null && state.id == mc.player.getId() && MarioClient.isMarioPlayer(mc.player)) {
            MarioRenderer.submit(state, poseStack, collector);
            ci.cancel();
        }
    }
}
