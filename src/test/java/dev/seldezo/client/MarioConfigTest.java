/*
 * Points the game dir at a fresh JUnit temp dir before each test. It checks that MarioConfig.load
 * creates config/seldezo.json with defaults, that save then load keeps all three fields, and that
 * a truncated file yields defaults.
 */
package dev.seldezo.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarioConfigTest {
    @TempDir Path dir;

    @BeforeEach
    void gameDir() {
        System.setProperty("fabric.gameDir", dir.toString());
    }

    @Test
    void createdWithDefaultsThenReadBack() throws Exception {
        MarioConfig c = MarioConfig.load();
        assertEquals(dir.resolve("config/seldezo.json"), MarioConfig.path());
        assertTrue(Files.exists(MarioConfig.path()));
        assertEquals("", c.rom);
        assertTrue(c.enabled && c.thirdPersonOnSpawn);
        c.rom = "/roms/sm64.n64";
        c.enabled = false;
        c.thirdPersonOnSpawn = false;
        c.save();
        MarioConfig r = MarioConfig.load();
        assertEquals("/roms/sm64.n64", r.rom);
        assertFalse(r.enabled || r.thirdPersonOnSpawn);
    }

    @Test
    void malformedFileGivesDefaults() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The JSON stops after "rom":, so it cannot parse; the enabled false it holds must not
        // survive.
        Files.writeString(dir.resolve("config/seldezo.json"), "{\"enabled\": false, \"rom\": ");
        MarioConfig c = MarioConfig.load();
        assertEquals("", c.rom);
        assertTrue(c.enabled && c.thirdPersonOnSpawn);
    }
}
