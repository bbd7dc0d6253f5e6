/*
 * Runs the punch scenario chosen by the seldezo.test property for up to 300 steps of 100 ms. It
 * then checks that the scenario stopped the game, created its world, dumped Mario's collision
 * surfaces, saved a screenshot and hurt a husk.
 */
package dev.seldezo.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.seldezo.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class HarnessTest {
    @Test
    void punchScenarioRunsToTheEndAndHurtsTheHusk() throws Exception {
        System.setProperty("seldezo.test", "punch");
        Minecraft mc = TestGame.start("harness", true);
        for (int i = 0; i < 300 && mc.isRunning(); i++) mc.runFor(100);
        // A game still running after the 30 seconds fails here.
        assertFalse(mc.isRunning());
        Path dir = FabricLoader.getInstance().getGameDir();
        assertTrue(Files.isDirectory(dir.resolve("saves/MarioTest")));
        assertTrue(Files.size(dir.resolve("mario_surfaces.bin")) > 0);
        assertTrue(Files.exists(dir.resolve("screenshots/mario_p02_punch.png")));
        Entity husk = mc.getSingleplayerServer().level.entities.stream().filter(e -> e.type.equals("husk")).findFirst().orElseThrow();
        assertTrue(((LivingEntity) husk).getHealth() < 20);
    }
}
