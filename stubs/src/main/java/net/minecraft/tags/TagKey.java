// Stand-in for Minecraft: a named set of ids.
package net.minecraft.tags;

import java.util.Set;

public record TagKey(String name, Set<String> members) {}
