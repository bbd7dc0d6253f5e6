// Stand-in for Minecraft: the inventory screen, which draws the player's avatar turned toward the mouse.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends Screen {
    private final Player player;

    public InventoryScreen(Player player) {
        this.player = player;
    }

    public void render(SubmitNodeCollector collector, float mouseX, float mouseY) {
        renderEntityInInventoryFollowsMouse(collector, mouseX, mouseY, player);
    }

    public static void renderEntityInInventoryFollowsMouse(SubmitNodeCollector collector, float mouseX, float mouseY, Player entity) {
        float bodyRot = entity.yBodyRot;
        // Only the body yaw turns here, from the raw mouse x, whereas Minecraft's version also
        // turns the head yaw and pitch, measured from the box's centre.
        entity.yBodyRot = 180.0f + (float) Math.atan(mouseX / 40.0f) * 20.0f;
        AvatarRenderState state = new AvatarRenderState();
        Minecraft.getInstance().avatarRenderer.extractRenderState(entity, state, 1.0f);
        entity.yBodyRot = bodyRot;
        Minecraft.getInstance().avatarRenderer.submit(state, new PoseStack(), collector);
    }
}
