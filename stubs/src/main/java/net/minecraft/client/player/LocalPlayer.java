// Stand-in for Minecraft: the client's player, moved each tick from the keys relative to where he looks.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, String name, ClientPacketListener connection) {
        super(level, name);
        this.connection = connection;
    }

    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.addMessage(message);
    }

    @Override
    public void onUpdateAbilities() {
        connection.server().player.getAbilities().flying = getAbilities().flying;
    }

    public void respawn() {
        // The player respawns directly at the fixed spawn point, whereas Minecraft sends a respawn
        // request packet and lets the server choose the spawn.
        connection.server().respawn(new BlockPos(0, Minecraft.SPAWN_Y, 0));
    }

    public boolean tryToStartFallFlying() {
        // Only these checks apply, whereas Minecraft also refuses while riding or creative-flying
        // and needs a glider that is not broken.
        if (onGround() || isFallFlying() || isInWater() || !chest.item().equals("elytra")) return false;
        setFallFlying(true);
        return true;
    }

    /** Walks, sprints, jumps, flies or glides from the keys; rides along with his vehicle. */
    @Override
    public void aiStep() {
        Options o = Minecraft.getInstance().options;
        shiftKeyDown = o.keyShift.isDown();
        sprinting = o.keySprint.isDown() && o.keyUp.isDown();
        if (isPassenger()) {
            Entity v = getVehicle();
            setPos(v.getX(), v.getY() + 0.5, v.getZ());
            return;
        }
        float fwd = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0);
        float left = (o.keyLeft.isDown() ? 1 : 0) - (o.keyRight.isDown() ? 1 : 0);
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double speed = getAbilities().flying ? 0.5 : sprinting ? 0.28 : 0.22;
        double mx = (left * Mth.cos(yaw) - fwd * Mth.sin(yaw)) * speed;
        double mz = (fwd * Mth.cos(yaw) + left * Mth.sin(yaw)) * speed;
        double vy = getDeltaMovement().y;
        if (getAbilities().flying) {
            vy = (o.keyJump.isDown() ? 0.4 : 0) - (shiftKeyDown ? 0.4 : 0);
        } else if (isFallFlying()) {
            mx = -Mth.sin(yaw) * 0.8;
            mz = Mth.cos(yaw) * 0.8;
            vy = Math.max(vy - 0.02, -0.3);
        } else if (o.keyJump.isDown() && onGround()) {
            vy = 0.42;
        } else {
            vy = (vy - 0.08) * 0.98;
        }
        setDeltaMovement(mx, vy, mz);
        move(new Vec3(mx, vy, mz));
        if (onGround() && isFallFlying()) setFallFlying(false);
    }
}
