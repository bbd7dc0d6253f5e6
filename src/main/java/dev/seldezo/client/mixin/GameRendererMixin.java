/*
 * Runs MarioClient.onFrame once per rendered frame, at the start of GameRenderer.update, using the
 * client instance shadowed from the renderer.
 */
package dev.seldezo.client.mixin;

import dev.seldezo.client.MarioClient;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-frame hook: advances Mario's client state at the start of
 * GameRenderer.update.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    @Shadow @Final private Minecraft minecraft;

    /**
     * At HEAD, Mario's client state is advanced before the rest of this frame's update runs.
     */
    @Inject(method = "update", at = @At("HEAD"))
    private void seldezo$stepMario(DeltaTracker deltaTracker, CallbackInfo ci) {
        MarioClient.onFrame(this.minecraft);
    }
}
