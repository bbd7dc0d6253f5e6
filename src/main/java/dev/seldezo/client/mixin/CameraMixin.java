package dev.seldezo.client.mixin;

import dev.seldezo.MarioPlayer;
import dev.seldezo.client.MarioClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * When the camera entity is driven by the Mario sim, the camera is placed at
 * Mario's interpolated render position plus Mario's eye height instead of the
 * entity's own position.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow private Entity entity;
    @Shadow protected abstract void setPosition(double x, double y, double z);

    /**
     * Only the setPosition call inside alignWithEntity is replaced; for entities Mario does not
     * drive, the coordinates the game computed are passed on unchanged.
     */
    @Redirect(method = "alignWithEntity", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;setPosition(DDD)V"))
    private void seldezo$followMario(Camera camera, double x, double y, double z) {
        if (MarioClient.drivesPlayer(entity)) {
            Vec3 p = MarioClient.renderPos();
            // The entity's own eye offset is not used here, so Mario's eye height is added to his
            // interpolated render position.
            setPosition(p.x, p.y + MarioPlayer.MARIO_DIMENSIONS.eyeHeight(), p.z);
        } else {
            setPosition(x, y, z);
        }
    }
}
