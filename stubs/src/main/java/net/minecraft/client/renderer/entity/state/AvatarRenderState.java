// Stand-in for Minecraft: what a frame needs to draw a player.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public class AvatarRenderState {
    public int id;
    public float bodyRot;
    public int lightCoords;
    public int outlineColor;
    public boolean hasRedOverlay;
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
}
