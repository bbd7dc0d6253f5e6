/*
 * Replaces LocalPlayer.aiStep with MarioClient.applyToPlayer whenever MarioClient says Mario
 * drives this player; otherwise the vanilla step runs unchanged.
 */
package dev.seldezo.client.mixin;

import dev.seldezo.client.MarioClient;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While Mario drives the local player, his position replaces the player's own movement step. */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {

    @Inject(method = "aiStep", at = @At("HEAD"), cancellable = true)
    private void seldezo$driveByMario(CallbackInfo ci) {
        LocalPlayer self = (LocalPlayer) (Object) this;
        if (MarioClient.drivesPlayer(self)) {
            MarioClient.applyToPlayer(self);
            // Cancelling at HEAD skips the whole vanilla aiStep for this tick, so the player's
            // movement comes from applyToPlayer alone.
            ci.cancel();
        }
    }
}
