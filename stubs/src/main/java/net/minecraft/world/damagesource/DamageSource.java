// Stand-in for Minecraft: what hurt an entity, and from where.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record DamageSource(String type, Entity getEntity, Vec3 getSourcePosition) {
    public boolean is(TagKey tag) {
        return tag.members().contains(type);
    }
}
