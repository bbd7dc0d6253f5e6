/*
 * Sets MarioRenderer.extractingForGui at the head of renderEntityInInventoryFollowsMouse and
 * clears it at its return. Render states extracted during that call are then recognised as GUI
 * states by AvatarRendererMixin.
 */
package dev.seldezo.client.mixin;

import dev.seldezo.client.render.MarioRenderer;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The inventory avatar's render state is extracted with {@link MarioRenderer#extractingForGui} set. */
@Mixin(InventoryScreen.class)
public abstract class InventoryScreenMixin {

    @Inject(method = "renderEntityInInventoryFollowsMouse", at = @At("HEAD"))
    private static void seldezo$guiStart(CallbackInfo ci) {
        MarioRenderer.extractingForGui = true;
    }

    @Inject(method = "renderEntityInInventoryFollowsMouse", at = @At("RETURN"))
    private static void seldezo$guiEnd(CallbackInfo ci) {
        // RETURN injects before each return of the method, so the flag is cleared on every normal
        // exit.
        MarioRenderer.extractingForGui = false;
    }
}
