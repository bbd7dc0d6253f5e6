// Stand-in for Minecraft: the saves folder.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

public record LevelStorageSource(Path savesDir) {
    public boolean levelExists(String name) {
        return Files.isDirectory(savesDir.resolve(name));
    }
}
