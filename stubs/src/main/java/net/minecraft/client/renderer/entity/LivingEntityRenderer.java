// Stand-in for Minecraft: the hurt overlay of a living entity.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

public final class LivingEntityRenderer {
    private LivingEntityRenderer() {}

    public static int getOverlayCoords(AvatarRenderState state, float whiteOverlayProgress) {
        return OverlayTexture.pack((int) (whiteOverlayProgress * 15), state.hasRedOverlay ? 3 : 10);
    }
}
