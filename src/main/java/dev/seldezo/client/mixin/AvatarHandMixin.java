package dev.seldezo.client.mixin;

import dev.seldezo.client.MarioClient;
import dev.seldezo.client.render.MarioSkin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * First-person arm for Mario: while the local player is Mario, the hand is drawn
 * with the Mario skin and without the sleeve overlay.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarHandMixin {

    /**
     * Each injector picks its renderHand argument by type alone, so it relies on renderHand having
     * exactly one Identifier parameter and exactly one boolean parameter.
     */
    @ModifyVariable(method = "renderHand", at = @At("HEAD"), argsOnly = true)
    private Identifier seldezo$marioArm(Identifier skinTexture) {
        return MarioClient.isMarioPlayer(Minecraft.getInstance().player)
                ? MarioSkin.get() : skinTexture;
    }

    @ModifyVariable(method = "renderHand", at = @At("HEAD"), argsOnly = true)
    private boolean seldezo$noSleeve(boolean hasSleeve) {
        // The sleeve flag is only ever cleared, and only while the local player is Mario;
        // otherwise the original value passes through.
        return !MarioClient.isMarioPlayer(Minecraft.getInstance().player) && hasSleeve;
    }
}
