/*
 * Starts the test game with the "norom" setup, handles the line "play" and runs for 500, then
 * checks that no Mario simulation exists and the missing-ROM chat line appears exactly once.
 */
package dev.seldezo.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.seldezo.TestGame;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class MarioUnavailableTest {
    @Test
    void withoutARomMarioStaysOffAndTheReasonIsShownOnce() throws Exception {
        Minecraft mc = TestGame.start("norom", false);
        mc.handleLine("play");
        mc.runFor(500);
        assertNull(MarioClient.sim());
        assertEquals(1, mc.gui.chat.stream().filter(m -> m.contains("Mario indisponible : ROM Super Mario 64 introuvable")).count());
    }
}
