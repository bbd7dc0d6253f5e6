// Stand-in for Minecraft: opens a saved world or creates one, then joins it.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;

public record WorldOpenFlows(Minecraft minecraft) {
    public void openWorld(String name, Runnable onFail) {
        try {
            // Only the game type is read, from a level.txt, whereas Minecraft loads the world's
            // level.dat.
            minecraft.joinWorld(GameType.valueOf(Files.readString(save(name).resolve("level.txt")).trim()));
        } catch (IOException | IllegalArgumentException e) {
            onFail.run();
        }
    }

    public void createFreshLevel(String name, LevelSettings settings, WorldOptions options, Supplier<String> dimensions,
            Screen parent) {
        try {
            Files.createDirectories(save(name));
            Files.writeString(save(name).resolve("level.txt"), settings.gameType().name());
            minecraft.joinWorld(settings.gameType());
        } catch (IOException e) {
            minecraft.gui.setScreen(parent);
        }
    }

    private Path save(String name) {
        return minecraft.getLevelSource().savesDir().resolve(name);
    }
}
