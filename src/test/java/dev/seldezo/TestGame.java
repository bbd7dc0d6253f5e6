package dev.seldezo;

import dev.seldezo.client.MarioClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

/** Starts the stand-in game in this test JVM, in a fresh game dir holding a synthetic US ROM. */
public final class TestGame {
    private TestGame() {}

    public static Minecraft start(String name, boolean withRom) throws IOException {
        Path dir = Files.createTempDirectory(Path.of("target"), name).toAbsolutePath();
        System.setProperty("fabric.gameDir", dir.toString());
        if (withRom) {
            byte[] rom = new byte[8 * 1024 * 1024];
            System.arraycopy(new byte[] {(byte) 0x80, 0x37, 0x12, 0x40}, 0, rom, 0, 4);
            System.arraycopy("SUPER MARIO 64".getBytes(StandardCharsets.US_ASCII), 0, rom, 32, 14);
            rom[62] = 'E';
            Files.createDirectories(dir.resolve("seldezo"));
            Files.write(dir.resolve("seldezo/rom.z64"), rom);
        }
        return Minecraft.start();
    }

    /** Runs frames until the condition holds, for at most ten seconds. */
    public static boolean runUntil(Minecraft mc, BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) mc.runFor(50);
        return condition.getAsBoolean();
    }

    /** Types play and waits for Mario. */
    public static void play(Minecraft mc) {
        mc.handleLine("play");
        if (!runUntil(mc, () -> MarioClient.sim() != null)) throw new AssertionError("Mario did not spawn");
    }
}
