// Stand-in for Minecraft: damage type tags.
package net.minecraft.tags;

import java.util.Set;

public final class DamageTypeTags {
    private DamageTypeTags() {}

    public static final TagKey IS_EXPLOSION = new TagKey("is_explosion", Set.of("explosion", "player_explosion"));
}
