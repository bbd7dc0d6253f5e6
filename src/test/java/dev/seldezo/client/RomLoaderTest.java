/*
 * Tests RomLoader on synthetic images built by TestGame.rom. Each of the three byte orders loads
 * back in z64 order, and regions 'E' and 'P' are named. With no path configured, a ROM is found
 * under seldezo in the game directory. Short, misnamed, region-'J' and missing files throw
 * IOException. A last test checks that NativeExtractor refuses when os.name is Linux, and with
 * Windows copies the bundled DLL to seldezo/sm64.dll in the game directory.
 */
package dev.seldezo.client;

import static dev.seldezo.TestGame.rom;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RomLoaderTest {
    @TempDir Path dir;

    /**
     * Output byte i is byte perm[i % 4] of the same 4-byte word: {1,0,3,2} swaps bytes within each
     * 16-bit half, so v[0] is z[1], and {3,2,1,0} reverses each word, so n[0] is z[3]. The length
     * must be a multiple of 4, or the last partial word reads past the end.
     */
    static byte[] reorder(byte[] z64, int[] perm) {
        byte[] r = new byte[z64.length];
        for (int i = 0; i < r.length; i++) r[i] = z64[i - i % 4 + perm[i % 4]];
        return r;
    }

    /**
     * Writes the bytes under the given name in the temp dir and points a fresh config's rom field
     * at that file.
     */
    byte[] load(String file, byte[] bytes) throws IOException {
        Files.write(dir.resolve(file), bytes);
        MarioConfig c = new MarioConfig();
        c.rom = dir.resolve(file).toString();
        return RomLoader.load(c);
    }

    @Test
    void eachByteOrderLoadsInZ64Order() throws IOException {
        byte[] z = rom("SUPER MARIO 64", 'P');
        byte[] v = reorder(z, new int[] {1, 0, 3, 2}), n = reorder(z, new int[] {3, 2, 1, 0});
        // Pins the first byte of each copy, so a broken reorder fails here rather than in the
        // loader asserts.
        assertEquals(0x37, v[0]);
        assertEquals(0x40, n[0]);
        assertArrayEquals(z, load("a.z64", z));
        assertArrayEquals(z, load("a.v64", v));
        byte[] got = load("a.n64", n);
        assertArrayEquals(z, got);
        // The region is read from the bytes returned after the n64 copy was put back in z64 order.
        assertEquals("European", RomLoader.regionName(got));
        assertEquals("US", RomLoader.regionName(rom("SUPER MARIO 64", 'E')));
    }

    @Test
    void romFoundInGameDirWhenNoPathConfigured() throws IOException {
        // The FabricLoader used in these tests resolves getGameDir from this property, so the
        // loader's fallback search looks in the temp dir.
        String old = System.getProperty("fabric.gameDir");
        System.setProperty("fabric.gameDir", dir.toString());
        try {
            byte[] z = rom("SUPER MARIO 64", 'E');
            Files.createDirectories(dir.resolve("seldezo"));
            // The file is not named after the game and is stored in v64 order, so both the search
            // and the conversion are exercised.
            Files.write(dir.resolve("seldezo/mine.v64"), reorder(z, new int[] {1, 0, 3, 2}));
            assertArrayEquals(z, RomLoader.load(new MarioConfig()));
        } finally {
            System.setProperty("fabric.gameDir", old);
        }
    }

    @Test
    void wrongRomsAreRefused() {
        byte[] good = rom("SUPER MARIO 64", 'E');
        // Four bytes short of a valid image.
        assertThrows(IOException.class, () -> load("small.z64", Arrays.copyOf(good, good.length - 4)));
        // The internal name differs by one character.
        assertThrows(IOException.class, () -> load("name.z64", rom("SUPER MARIO 65", 'E')));
        assertThrows(IOException.class, () -> load("jp.z64", rom("SUPER MARIO 64", 'J')));
        MarioConfig c = new MarioConfig();
        // This file is never written.
        c.rom = dir.resolve("none.z64").toString();
        assertThrows(IOException.class, () -> RomLoader.load(c));
    }

    @Test
    void dllExtractedOnlyOnWindowsX64() throws IOException {
        System.setProperty("os.name", "Linux");
        try {
            assertThrows(IOException.class, NativeExtractor::extractDll);
        } finally {
            System.setProperty("os.name", "Windows");
        }
        // With os.name set to Windows, the DLL is extracted and must match the bundled resource
        // byte for byte.
        Path dll = NativeExtractor.extractDll();
        assertEquals(FabricLoader.getInstance().getGameDir().resolve("seldezo/sm64.dll"), dll);
        try (var in = NativeExtractor.class.getResourceAsStream("/natives/windows-x86_64/sm64.dll")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(dll));
        }
    }
}
