// Stand-in for Minecraft: the world list's options for a test world.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.levelgen.WorldOptions;

public class SelectWorldScreen extends Screen {
    public static final WorldOptions TEST_OPTIONS = new WorldOptions(0L);
}
