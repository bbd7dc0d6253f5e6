package dev.seldezo.client.mixin;

import dev.seldezo.client.MarioClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards damage events of the local player to MarioClient so Mario can react
 * to being hurt. Other entities are ignored.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityHurtMixin {

    @Inject(method = "handleDamageEvent", at = @At("HEAD"))
    private void seldezo$marioKnockback(DamageSource source, CallbackInfo ci) {
        // handleDamageEvent runs for every living entity. The Object cast allows the mixin
        // instance to be compared with the client player, so only the local player's damage is
        // forwarded.
        if ((Object) this == Minecraft.getInstance().player) {
            MarioClient.onLocalHurt(source);
        }
    }
}
