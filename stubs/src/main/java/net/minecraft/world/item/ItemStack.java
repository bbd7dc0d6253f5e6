// Stand-in for Minecraft: an item in a slot, by name.
package net.minecraft.world.item;

public record ItemStack(String item) {
    public static final ItemStack EMPTY = new ItemStack("air");

    public boolean isEmpty() {
        return item.equals("air");
    }
}
