/*
 * Starts one game for four tests that run in Order and each take it as the previous test left it.
 * They cover the native load, config, payloads and the audio thread, then /mario off and on, timed
 * caps, and despawn on leaving and on close, which ends the game.
 */
package dev.seldezo.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.seldezo.MarioPlayer;
import dev.seldezo.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameStartTest {
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = TestGame.start("start", true);
    }

    static int flags() {
        // Reads the flag bits of Mario's current state; with no Mario spawned, sim() is null and
        // this throws.
        return MarioClient.sim().current.flags;
    }

    @Test
    @Order(1)
    void startLoadsLibsm64RegistersPayloadsAndStartsTheSound() {
        // failure is the message shown if the native library did not load.
        assertTrue(MarioClient.nativeReady, MarioClient.failure);
        Path dir = FabricLoader.getInstance().getGameDir();
        assertTrue(Files.isRegularFile(dir.resolve("config/seldezo.json")));
        assertTrue(Files.isRegularFile(dir.resolve("seldezo/sm64.dll")));
        assertEquals(3, PayloadTypeRegistry.serverboundPlay().codecs.size());
        assertEquals(3, ServerPlayNetworking.RECEIVERS.size());
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("SeldeZo SM64 audio") && t.isDaemon() && t.isAlive()));
    }

    @Test
    @Order(2)
    void marioOffDespawnsAndIsSavedMarioOnComesBack() {
        TestGame.play(mc);
        // /mario off removes the sim, saves enabled as false and turns the server player back;
        // after /mario on, Mario spawns only some frames later, hence runUntil.
        mc.handleLine("/mario off");
        assertNull(MarioClient.sim());
        assertFalse(MarioConfig.load().enabled);
        assertFalse(MarioPlayer.isMario(mc.getSingleplayerServer().player));
        assertEquals("Steve est de retour.", mc.gui.chat.getLast());
        mc.handleLine("/mario on");
        assertTrue(MarioConfig.load().enabled);
        assertTrue(TestGame.runUntil(mc, () -> MarioClient.sim() != null));
        assertEquals("It's-a me, Mario!", mc.gui.chat.getLast());
    }

    @Test
    @Order(3)
    void capsForTheSecondsGivenOrByDefaultAndOutOfRangeRefused() {
        mc.handleLine("/mario cap wing 5");
        mc.handleLine("/mario cap vanish");
        mc.runFor(200);
        // Of the three masked bits, 200 ms after a 5-second wing cap and a default vanish cap,
        // exactly 8 and 2 must be set.
        assertEquals(8 | 2, flags() & (8 | 4 | 2));
        mc.handleLine("/mario cap metal 601");
        assertTrue(mc.gui.chat.getLast().contains("600"), mc.gui.chat.getLast());
        mc.handleLine("/mario cap metal 0");
        mc.runFor(200);
        assertEquals(0, flags() & 4);
    }

    @Test
    @Order(4)
    void leavingAndStoppingDespawnMario() {
        mc.handleLine("leave");
        mc.runFor(100);
        assertNull(MarioClient.sim());
        TestGame.play(mc);
        ServerPlayer server = mc.getSingleplayerServer().player;
        assertTrue(MarioPlayer.isMario(server));
        // The server player was fetched before close, so it can still be checked once Mario is
        // gone.
        mc.close();
        assertNull(MarioClient.sim());
        assertFalse(MarioPlayer.isMario(server));
    }
}
