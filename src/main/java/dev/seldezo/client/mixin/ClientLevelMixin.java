/*
 * Passes every block update the client level sends to MarioClient.onBlockChanged, with the level
 * and the position, so Mario's collision can follow changed blocks.
 */
package dev.seldezo.client.mixin;

import dev.seldezo.client.MarioClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Block changes in the client level reach Mario's collision. */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void seldezo$blockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        // The cast through Object turns the mixin's this into the target ClientLevel.
        MarioClient.onBlockChanged((ClientLevel) (Object) this, pos);
    }
}
