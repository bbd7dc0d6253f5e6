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
            Files.createDirectories(dir.resolve("seldezo"));
            Files.write(dir.resolve("seldezo/rom.z64"), rom("SUPER MARIO 64", 'E'));
        }
        return Minecraft.start();
    }

    /** A synthetic 8 MiB .z64 ROM with this internal name and region code, its other bytes varied. */
    public static byte[] rom(String name, char region) {
        byte[] r = new byte[8 * 1024 * 1024];
        for (int i = 0; i < r.length; i++) r[i] = (byte) (i * 7 + (i >> 10));
        r[0] = (byte) 0x80; r[1] = 0x37; r[2] = 0x12; r[3] = 0x40;
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, r, 32, name.length());
        r[62] = (byte) region;
        return r;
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
