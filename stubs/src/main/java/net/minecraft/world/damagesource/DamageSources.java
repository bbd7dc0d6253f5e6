// Stand-in for Minecraft: the damage sources an entity is hurt by.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public final class DamageSources {
    public DamageSource playerAttack(Entity player) {
        return new DamageSource("player", player, player.position());
    }

    public DamageSource fall() {
        return new DamageSource("fall", null, null);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }
}
