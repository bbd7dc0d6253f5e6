// Stand-in for Minecraft: the item a render state holds.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    public ItemStack item = ItemStack.EMPTY;

    public boolean isEmpty() { return item.isEmpty(); }

    /**
     * outlineColor is ignored in this stub, whereas the game passes it on to the item's layers.
     */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        collector.submitModelPart("item", poseStack,
                RenderTypes.entityCutout(Identifier.fromNamespaceAndPath("minecraft", "item/" + item.item())), light, overlay);
    }
}
