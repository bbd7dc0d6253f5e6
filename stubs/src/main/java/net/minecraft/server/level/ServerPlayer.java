// Stand-in for Minecraft: the server's side of a player, moved by what his client reports.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public int impulseGraceTime;
    /** Where the server last moved the player (teleport, respawn), for his client to follow. */
    public Vec3 teleportedTo;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public void applyPostImpulseGraceTime(int ticks) {
        impulseGraceTime = Math.max(impulseGraceTime, ticks);
    }

    public void teleportTo(double x, double y, double z, float yRot) {
        stopRiding();
        setPos(x, y, z);
        setYRot(yRot);
        resetFallDistance();
        teleportedTo = position();
    }

    @Override
    public void tick() {
        super.tick();
        if (impulseGraceTime > 0) impulseGraceTime--;
    }
}
