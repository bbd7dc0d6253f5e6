// Stand-in for Minecraft: a key binding, held or released.
package net.minecraft.client;

public class KeyMapping {
    public final String name;
    private boolean down;

    public KeyMapping(String name) {
        this.name = name;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
