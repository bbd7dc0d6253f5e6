package dev.seldezo.client;

import dev.seldezo.SeldeZo;
import dev.seldezo.client.sm64.LibSM64;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * Mario's collision: the collision shapes of the blocks in a volume around him, loaded into
 * libsm64 as static surfaces in the sim units of a {@link MarioFrame}. Lava becomes a burning
 * floor at its surface, slippery blocks (ice) an icy one.
 */
public final class WorldCollision {
    // Half-size of the built volume in blocks; it is rebuilt once Mario comes within MARGIN of its edge.
    private static final int RADIUS_XZ = 8, RADIUS_Y = 6, MARGIN = 3;
    private static final short SURFACE_DEFAULT = 0x0000, SURFACE_BURNING = 0x0001, SURFACE_ICE = 0x002E;
    private static final short TERRAIN_STONE = 1, TERRAIN_SNOW = 2;

    // Per face of a box: which corner starts it (max on x, y, z?), the two edge axes (their cross
    // product points outward), and the neighbour it touches.
    private static final int[][] FACES = {
        {0, 1, 0, 2, 0, 0, 1, 0}, {0, 0, 0, 0, 2, 0, -1, 0},
        {1, 0, 0, 1, 2, 1, 0, 0}, {0, 0, 0, 2, 1, -1, 0, 0},
        {0, 0, 1, 0, 1, 0, 0, 1}, {0, 0, 0, 1, 0, 0, 0, -1},
    };

    /** When set, the next surfaces built are written to this file, then it is cleared. */
    public static Path dumpNext;

    public boolean dirty;
    public boolean missingChunks;

    private boolean built;
    private int cx, cy, cz;
    private Arena arena;

    /** Builds and loads the surfaces of the volume around block (bx, by, bz). */
    public void rebuild(ClientLevel level, MarioFrame frame, int bx, int by, int bz) {
        cx = bx;
        cy = by;
        cz = bz;
        missingChunks = false;
        List<int[]> tris = new ArrayList<>();
        for (int x = bx - RADIUS_XZ; x <= bx + RADIUS_XZ; x++) {
            for (int z = bz - RADIUS_XZ; z <= bz + RADIUS_XZ; z++) {
                if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
                    missingChunks = true;
                    continue;
                }
                for (int y = by - RADIUS_Y; y <= by + RADIUS_Y; y++) {
                    addBlock(level, frame, new BlockPos(x, y, z), tris);
                }
            }
        }

        if (arena != null) arena.close();
        arena = Arena.ofShared();
        MemorySegment surfaces = arena.allocate(Math.max(1, tris.size()) * LibSM64.SURFACE_SIZE, 8);
        for (int i = 0; i < tris.size(); i++) {
            int[] t = tris.get(i);
            LibSM64.writeSurface(surfaces, i, (short) t[0], (short) t[1],
                    t[2], t[3], t[4], t[5], t[6], t[7], t[8], t[9], t[10]);
        }
        LibSM64.staticSurfacesLoad(surfaces, tris.size());
        if (dumpNext != null) {
            try {
                Files.write(dumpNext, surfaces.asSlice(0, tris.size() * LibSM64.SURFACE_SIZE).toArray(ValueLayout.JAVA_BYTE));
            } catch (IOException e) {
                SeldeZo.LOGGER.warn("Could not dump surfaces to {}", dumpNext, e);
            }
            dumpNext = null;
        }
        built = true;
        dirty = false;
    }

    private static void addBlock(ClientLevel level, MarioFrame frame, BlockPos pos, List<int[]> tris) {
        BlockState state = level.getBlockState(pos);
        FluidState fluid = state.getFluidState();
        if (fluid.is(FluidTags.LAVA)) {
            // Lava has no collision shape: Mario gets a burning floor at its surface.
            AABB top = new AABB(0, 0, 0, 1, fluid.getHeight(level, pos), 1);
            addFace(frame, pos, top, FACES[0], SURFACE_BURNING, TERRAIN_STONE, tris);
        }
        boolean icy = state.block().getFriction() > 0.9f;
        for (AABB box : state.getCollisionShape(level, pos).toAabbs()) {
            for (int[] face : FACES) {
                // A face on the block's side against a full neighbour can never be touched.
                boolean onSide = face[5] + face[6] + face[7] > 0
                        ? side(box, face, true) == 1 : side(box, face, false) == 0;
                BlockPos next = pos.offset(face[5], face[6], face[7]);
                if (onSide && level.getBlockState(next).isCollisionShapeFullBlock(level, next)) continue;
                addFace(frame, pos, box, face, icy ? SURFACE_ICE : SURFACE_DEFAULT, icy ? TERRAIN_SNOW : TERRAIN_STONE, tris);
            }
        }
    }

    /** The box's coordinate on the face's normal axis, at its max or min side. */
    private static double side(AABB box, int[] face, boolean max) {
        int axis = face[5] != 0 ? 0 : face[6] != 0 ? 1 : 2;
        return axis == 0 ? (max ? box.maxX : box.minX) : axis == 1 ? (max ? box.maxY : box.minY) : (max ? box.maxZ : box.minZ);
    }

    /** Two triangles p0, p0+u, p0+u+v and p0, p0+u+v, p0+v, so that u x v is their normal. */
    private static void addFace(MarioFrame frame, BlockPos pos, AABB box, int[] face, short type, short terrain, List<int[]> tris) {
        double[] min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
        double[] p0 = new double[3], u = new double[3], v = new double[3];
        for (int a = 0; a < 3; a++) p0[a] = face[a] == 1 ? max[a] : min[a];
        u[face[3]] = max[face[3]] - min[face[3]];
        v[face[4]] = max[face[4]] - min[face[4]];
        int[] a0 = sim(frame, pos, p0, null, null), a1 = sim(frame, pos, p0, u, null);
        int[] a2 = sim(frame, pos, p0, u, v), a3 = sim(frame, pos, p0, null, v);
        tris.add(new int[] {type, terrain, a0[0], a0[1], a0[2], a1[0], a1[1], a1[2], a2[0], a2[1], a2[2]});
        tris.add(new int[] {type, terrain, a0[0], a0[1], a0[2], a2[0], a2[1], a2[2], a3[0], a3[1], a3[2]});
    }

    private static int[] sim(MarioFrame frame, BlockPos pos, double[] p, double[] u, double[] v) {
        double[] w = new double[3];
        for (int a = 0; a < 3; a++) w[a] = p[a] + (u != null ? u[a] : 0) + (v != null ? v[a] : 0);
        return new int[] {
            Math.round(frame.toSimX(pos.getX() + w[0])),
            Math.round(frame.toSimY(pos.getY() + w[1])),
            Math.round(frame.toSimZ(pos.getZ() + w[2])),
        };
    }

    /** Whether the surfaces must be rebuilt: marked dirty, or Mario near the edge of the volume. */
    public boolean needsRebuild(int bx, int by, int bz) {
        return dirty || !built || Math.abs(bx - cx) > RADIUS_XZ - MARGIN
                || Math.abs(by - cy) > RADIUS_Y - MARGIN || Math.abs(bz - cz) > RADIUS_XZ - MARGIN;
    }

    /** Whether a block lies inside the built volume. */
    public boolean contains(BlockPos pos) {
        return built && Math.abs(pos.getX() - cx) <= RADIUS_XZ && Math.abs(pos.getY() - cy) <= RADIUS_Y
                && Math.abs(pos.getZ() - cz) <= RADIUS_XZ;
    }

    /**
     * World Y of the surface of the water at this point or just below it (Mario on the surface),
     * or NaN when there is none.
     */
    public double findWaterLevel(ClientLevel level, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        if (!level.getFluidState(pos).is(FluidTags.WATER)) pos = pos.offset(0, -1, 0);
        if (!level.getFluidState(pos).is(FluidTags.WATER)) return Double.NaN;
        for (int i = 0; i < 2 * RADIUS_Y && level.getFluidState(pos.offset(0, 1, 0)).is(FluidTags.WATER); i++) {
            pos = pos.offset(0, 1, 0);
        }
        return pos.getY() + level.getFluidState(pos).getHeight(level, pos);
    }

    /** Frees the native surfaces. */
    public void close() {
        if (arena != null) {
            arena.close();
            arena = null;
        }
        built = false;
    }
}
