package dev.seldezo.mixin;

import dev.seldezo.MarioPlayer;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Per-player Mario flag, plus overrides of vanilla fall damage and pose for Mario players. */
@Mixin(Player.class)
public abstract class PlayerMixin implements MarioPlayer {
    /**
     * Starts false for every player and changes only through seldezo$setMario.
     */
    @Unique
    private boolean seldezo$mario;

    @Override
    public boolean seldezo$isMario() {
        return seldezo$mario;
    }

    @Override
    public void seldezo$setMario(boolean mario) {
        this.seldezo$mario = mario;
    }

    /** Mario players take no vanilla fall damage. */
    @Inject(method = "causeFallDamage", at = @At("HEAD"), cancellable = true)
    private void seldezo$noVanillaFallDamage(
            double fallDistance, float multiplier, DamageSource source, CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value on a cancellable HEAD inject skips vanilla entirely. No damage is
        // applied, and false is returned.
        if (this.seldezo$mario) {
            cir.setReturnValue(false);
        }
    }

    /** Mario players have Mario's dimensions in every pose. */
    @Inject(method = "getDefaultDimensions", at = @At("HEAD"), cancellable = true)
    private void seldezo$marioDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        if (this.seldezo$mario) {
            cir.setReturnValue(MARIO_DIMENSIONS);
        }
    }

    /** Keeps Mario players in the standing pose unless sleeping, riding or spectating. */
    @Inject(method = "updatePlayerPose", at = @At("HEAD"), cancellable = true)
    private void seldezo$standingPose(CallbackInfo ci) {
        if (this.seldezo$mario) {
            // The double cast is needed because the mixin class is not statically a Player.
            Player self = (Player)(Object)this;
            // Sleeping, riding and spectating fall through to vanilla pose handling. Otherwise
            // crouching and swimming poses never apply.
            if (!self.isSleeping() && !self.isPassenger() && !self.isSpectator()) {
                self.setPose(Pose.STANDING);
                ci.cancel();
            }
        }
    }
}
