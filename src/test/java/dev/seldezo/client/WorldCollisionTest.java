/*
 * Tests WorldCollision on a ClientLevel filled with test blocks. rebuild turns blocks into
 * triangles, which build reads back from the binary dump requested through dumpNext. The helpers
 * pick triangles by x range and height, and check winding through a cross product. Other tests
 * cover the rebuild volume, the missingChunks flag, dirty and needsRebuild, and findWaterLevel
 * over water columns.
 */
package dev.seldezo.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.seldezo.client.sm64.LibSM64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldCollisionTest {
    @TempDir Path dir;
    final ClientLevel level = new ClientLevel();
    final WorldCollision wc = new WorldCollision();

    /**
     * Loads the native library once for the class from the extracted DLL, before any rebuild runs.
     */
    @BeforeAll
    static void lib() throws Exception {
        LibSM64.load(NativeExtractor.extractDll(), null);
    }

    void set(Block b, int x, int y, int z) {
        level.setBlock(new BlockPos(x, y, z), new BlockState(b));
    }

    /** Surfaces as {type, terrain, x1, y1, z1, x2, y2, z2, x3, y3, z3}. */
    List<int[]> build() throws Exception {
        Path f = dir.resolve("s.bin");
        // Setting dumpNext makes the next rebuild write its surfaces to f and clear the field,
        // which the assert below checks.
        WorldCollision.dumpNext = f;
        wc.rebuild(level, new MarioFrame(), 0, 1, 0);
        assertNull(WorldCollision.dumpNext);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f)).order(ByteOrder.nativeOrder());
        List<int[]> out = new ArrayList<>();
        // Each record is 44 bytes: a short type at 0, a short terrain at 4, then nine ints of
        // vertex coordinates from 8 (8 + 9 * 4 = 44).
        for (int o = 0; o < b.limit(); o += 44) {
            int[] t = {b.getShort(o), b.getShort(o + 4), 0, 0, 0, 0, 0, 0, 0, 0, 0};
            for (int k = 0; k < 9; k++) t[k + 2] = b.getInt(o + 8 + 4 * k);
            out.add(t);
        }
        return out;
    }

    /** Triangles whose vertices all lie in x0..x1 (sim units). */
    static List<int[]> inX(List<int[]> tris, int x0, int x1) {
        // Indices 2, 5 and 8 are the vertex x values. One block spans 100 units here, so the block
        // at x = 3 covers 300..400.
        return tris.stream().filter(t -> t[2] >= x0 && t[5] >= x0 && t[8] >= x0 && t[2] <= x1 && t[5] <= x1 && t[8] <= x1).toList();
    }

    /** (v2 - v1) x (v3 - v2). */
    static long[] normal(int[] t) {
        // Longs keep the coordinate products from overflowing int. With the winding rebuild uses,
        // a positive y component means the triangle faces up.
        long ax = t[5] - t[2], ay = t[6] - t[3], az = t[7] - t[4], bx = t[8] - t[5], by = t[9] - t[6], bz = t[10] - t[7];
        return new long[] {ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx};
    }

    /**
     * Keeps triangles lying flat at height y, requires exactly two of them (the halves of one
     * face), and requires both to face up.
     */
    static List<int[]> tops(List<int[]> tris, int y) {
        List<int[]> top = tris.stream().filter(t -> t[3] == y && t[6] == y && t[9] == y).toList();
        assertEquals(2, top.size());
        for (int[] t : top) assertTrue(normal(t)[1] > 0);
        return top;
    }

    @Test
    void blockShapesBecomeSurfaces() throws Exception {
        // The larger loadAround argument is the one that clears missingChunks in
        // volumeAndRebuildRules, so every placed block is in loaded terrain.
        level.getChunkSource().loadAround(0, 0, 2);
        set(Blocks.STONE, 0, 0, 0);
        set(Blocks.OAK_SLAB, 3, 0, 0);
        set(Blocks.STONE, 3, 1, 0);
        set(Blocks.LAVA, -3, 0, 0);
        set(Blocks.ICE, -6, 0, 0);
        for (int x = 5; x <= 7; x++) for (int z = 0; z <= 2; z++) set(Blocks.STONE, x, 0, z);
        List<int[]> all = build();

        List<int[]> stone = inX(all, 0, 100);
        // A lone full block gives 6 faces of 2 triangles each.
        assertEquals(12, stone.size());
        tops(stone, 100);
        for (int[] t : stone) {
            long[] n = normal(t);
            double out = 0;
            // Dots the normal with the offset from the block centre (50, 50, 50) to the triangle
            // centroid; a positive sum means the face points away from the block.
            for (int a = 0; a < 3; a++) out += n[a] * ((t[2 + a] + t[5 + a] + t[8 + a]) / 3.0 - 50);
            assertTrue(out > 0, "normal points outward");
            // Stone surfaces carry type 0 and terrain 1.
            assertArrayEquals(new int[] {0, 1}, new int[] {t[0], t[1]});
        }
        // Slab under a full block: its top stays; the block's bottom face touches a non-full neighbour.
        assertEquals(24, inX(all, 300, 400).size());
        // The slab's top lies at 50, half of a full block's 100. The floor's 30 faces below give
        // 60 triangles at two each.
        tops(inX(all, 300, 400), 50);
        // 3x3 floor: 9 tops, 9 bottoms, 12 outer sides.
        assertEquals(60, inX(all, 500, 800).size());

        // Lava yields only one flat face, at height 89, and its two triangles have type 1.
        List<int[]> lava = inX(all, -300, -200);
        assertEquals(2, lava.size());
        for (int[] t : tops(lava, 89)) assertEquals(1, t[0]);
        List<int[]> ice = inX(all, -600, -500);
        // Ice keeps all 12 triangles of a full block, each with type 0x2E.
        assertEquals(12, ice.size());
        for (int[] t : ice) assertEquals(0x2E, t[0]);
    }

    @Test
    void volumeAndRebuildRules() {
        // A new WorldCollision always needs a first rebuild.
        assertTrue(wc.needsRebuild(0, 1, 0));
        level.getChunkSource().loadAround(0, 0, 0);
        // With chunks loaded only at the smaller radius, the rebuild flags missing chunks. After
        // loading more and marking the collision dirty, the next rebuild clears the flag.
        wc.rebuild(level, new MarioFrame(), 0, 1, 0);
        assertTrue(wc.missingChunks);
        level.getChunkSource().loadAround(0, 0, 2);
        wc.dirty = true;
        wc.rebuild(level, new MarioFrame(), 0, 1, 0);
        assertFalse(wc.missingChunks);

        // Around (0, 1, 0) the volume holds x and z in -8..8 and y in -5..7 at the tested points;
        // one step past each tested edge is outside.
        assertTrue(wc.contains(new BlockPos(8, -5, -8)) && wc.contains(new BlockPos(-8, 7, 8)));
        assertFalse(wc.contains(new BlockPos(9, 1, 0)) || wc.contains(new BlockPos(0, -6, 0)) || wc.contains(new BlockPos(0, 1, -9)));

        // Moving up to 5 blocks horizontally or 3 vertically from (0, 1, 0) keeps the built
        // volume; 6 horizontally or 4 vertically asks for a rebuild.
        assertFalse(wc.needsRebuild(5, 4, -5) || wc.needsRebuild(-5, -2, 5));
        assertTrue(wc.needsRebuild(6, 1, 0) && wc.needsRebuild(0, 5, 0) && wc.needsRebuild(0, 1, -6));
        wc.dirty = true;
        // dirty forces a rebuild even when the position has not moved.
        assertTrue(wc.needsRebuild(0, 1, 0));
    }

    @Test
    void waterLevel() {
        set(Blocks.WATER, 0, 0, 0);
        // A three-block water column at x = 2, next to the single water block at the origin.
        for (int y = 0; y < 3; y++) set(Blocks.WATER, 2, y, 0);
        // The surface of a lone water block is 8/9 above its base, found both from inside it (y
        // 0.2) and from the air just above (y 1.3).
        assertEquals(8 / 9.0, wc.findWaterLevel(level, 0.5, 0.2, 0.5), 1e-6);
        assertEquals(8 / 9.0, wc.findWaterLevel(level, 0.5, 1.3, 0.5), 1e-6);
        // In a column, the level is the top block's surface: 2 + 8/9.
        assertEquals(2 + 8 / 9.0, wc.findWaterLevel(level, 2.5, 0.2, 0.5), 1e-6);
        // With two air blocks between the point and the water, no level is found and the result is
        // NaN.
        assertTrue(Double.isNaN(wc.findWaterLevel(level, 0.5, 2.3, 0.5)));
        // A column without water also gives NaN.
        assertTrue(Double.isNaN(wc.findWaterLevel(level, 4.5, 0.5, 0.5)));
    }
}
