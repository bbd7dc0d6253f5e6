// Stand-in for Minecraft: the integrated server's world, mirrored to the client's as packets would.
package net.minecraft.server.level;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    public ClientLevel client;

    @Override
    public boolean setBlock(BlockPos pos, BlockState state) {
        super.setBlock(pos, state);
        if (client != null) client.setBlock(pos, state);
        return true;
    }

    @Override
    public void addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        if (client != null && !(entity instanceof Player)) client.addFreshEntity(entity);
    }

    /** Tells the client's copy of the entity that it was hurt. */
    public void broadcastDamageEvent(Entity entity, DamageSource source) {
        if (client != null && client.getEntity(entity.getId()) instanceof LivingEntity living) {
            living.handleDamageEvent(source);
        }
    }
}
