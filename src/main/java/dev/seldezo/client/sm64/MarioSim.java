/*
 * Wraps one Mario in the native libsm64 library. The constructor points a geometry struct at four
 * vertex buffers and spawns Mario under LibSM64.LOCK. Each tick writes an input struct, steps the
 * simulation and unpacks the native state and geometry into a reused Java frame. All buffers come
 * from one arena, so delete frees them together after removing Mario, and no tick may follow it.
 * Two MarioFrameData instances alternate as current and previous so the last two ticks can be
 * interpolated.
 */
package dev.seldezo.client.sm64;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_FLOAT;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_SHORT;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * One libsm64-hosted Mario together with the native input, state and geometry
 * buffers it is stepped with.
 */
public final class MarioSim {

    private final Arena arena = Arena.ofShared(); // shared arena, usable from any thread
    private final MemorySegment inputs = arena.allocate(LibSM64.INPUTS_SIZE, 8L);
    private final MemorySegment state = arena.allocate(LibSM64.STATE_SIZE, 8L);
    private final MemorySegment geometry = arena.allocate(LibSM64.GEOMETRY_SIZE, 8L);
    /**
     * 36864 bytes is 9216 floats, matching the Java positions, normals and colors arrays; at 9
     * floats per triangle that is room for 1024 triangles, and uv's 24576 bytes hold 6144 floats,
     * 6 per triangle, for the same 1024.
     */
    private final MemorySegment position = arena.allocate(36864L, 8L);
    private final MemorySegment normal = arena.allocate(36864L, 8L);
    private final MemorySegment color = arena.allocate(36864L, 8L);
    private final MemorySegment uv = arena.allocate(24576L, 8L);
    private final MemorySegment heldMatrix = arena.allocate(64, 8);

    public final int id;

    /** Latest and previous frames, swapped each tick for interpolation. */
    public MarioFrameData current = new MarioFrameData();
    public MarioFrameData previous = new MarioFrameData();

    public MarioSim(float x, float y, float z) {
        // point the geometry struct at the vertex buffers
        geometry.set(ADDRESS, 0L, position);
        geometry.set(ADDRESS, 8L, normal);
        geometry.set(ADDRESS, 16L, color);
        geometry.set(ADDRESS, 24L, uv);
        LibSM64.LOCK.lock();
        try {
            this.id = LibSM64.marioCreate(x, y, z);
        } finally {
            LibSM64.LOCK.unlock();
        }
        // A negative id means the spawn failed; the arena is closed before throwing so the buffers
        // allocated above are released.
        if (this.id < 0) {
            arena.close();
            throw new IllegalStateException("libsm64 refused to spawn Mario at " + x + "," + y + "," + z + " (no floor below?)");
        }
    }

    /**
     * Feeds one frame of input to libsm64 and reads back the resulting state,
     * geometry and held-object matrix.
     */
    public void tick(float camLookX, float camLookZ, float stickX, float stickY, boolean buttonA, boolean buttonB, boolean buttonZ) {
        // Two camera floats and two stick floats come first, then one byte per button at offsets
        // 16, 17 and 18, 1 when pressed and 0 otherwise.
        inputs.set(JAVA_FLOAT, 0L, camLookX);
        inputs.set(JAVA_FLOAT, 4L, camLookZ);
        inputs.set(JAVA_FLOAT, 8L, stickX);
        inputs.set(JAVA_FLOAT, 12L, stickY);
        inputs.set(JAVA_BYTE, 16L, (byte) (buttonA ? 1 : 0));
        inputs.set(JAVA_BYTE, 17L, (byte) (buttonB ? 1 : 0));
        inputs.set(JAVA_BYTE, 18L, (byte) (buttonZ ? 1 : 0));

        LibSM64.marioTick(id, inputs, state, geometry);

        // The old previous frame is recycled as the new current and overwritten, so no arrays are
        // allocated per tick and previous ends up holding the last tick's data.
        MarioFrameData swap = previous;
        previous = current;
        current = swap;
        current.read(state, geometry, position, normal, color, uv);
        current.hasHeld = LibSM64.getHeldObjectMatrix(heldMatrix);
        // When nothing is held, current.held keeps the matrix that recycled frame had two ticks
        // ago, so readers must check hasHeld first.
        if (current.hasHeld) {
            MemorySegment.copy(heldMatrix, JAVA_FLOAT, 0, current.held, 0, 16);
        }
    }

    public void delete() {
        LibSM64.LOCK.lock();
        try {
            LibSM64.marioDelete(id);
        } finally {
            LibSM64.LOCK.unlock();
        }
        // Closing the arena invalidates every segment, so a later tick fails with an exception
        // instead of touching freed memory.
        arena.close();
    }

    /** One step's worth of everything needed to render and query Mario. Reused between frames. */
    public static final class MarioFrameData {
        // SM64_MARIO_STATE fields
        public final float[] pos = new float[3];
        public final float[] vel = new float[3];
        public float faceAngle;
        public float forwardVelocity;
        public short health;
        public int action;
        public int animId;
        public int flags;
        public int particleFlags;
        public short animFrame;
        public short invincTimer;

        // SM64_MARIO_GEOMETRY buffers, unpacked, sized for the worst case; only
        // the first triangles * 9 floats (triangles * 6 for uvs) are valid
        public int triangles;
        public final float[] positions = new float[9216];
        public final float[] normals = new float[9216];
        public final float[] colors = new float[9216];
        public final float[] uvs = new float[6144];

        public final float[] held = new float[16];
        public boolean hasHeld;
        /**
         * Both frames start false; current becomes valid after the first tick and previous only
         * after the second.
         */
        public boolean valid;

        void read(MemorySegment state, MemorySegment geometry, MemorySegment position, MemorySegment normal, MemorySegment color, MemorySegment uv) {
            MemorySegment.copy(state, JAVA_FLOAT, 0L, pos, 0, 3);
            MemorySegment.copy(state, JAVA_FLOAT, 12L, vel, 0, 3);
            faceAngle = state.get(JAVA_FLOAT, 24L);
            forwardVelocity = state.get(JAVA_FLOAT, 28L);
            health = state.get(JAVA_SHORT, 32L);
            action = state.get(JAVA_INT, 36L);
            animId = state.get(JAVA_INT, 40L);
            animFrame = state.get(JAVA_SHORT, 44L);
            flags = state.get(JAVA_INT, 48L);
            particleFlags = state.get(JAVA_INT, 52L);
            invincTimer = state.get(JAVA_SHORT, 56L);

            // The triangle count is an unsigned short at offset 32 of the geometry struct; for 100
            // triangles, 900 floats are copied from each vertex buffer and 600 from uv, and a
            // count above 1024 makes the copy throw.
            int count = Short.toUnsignedInt(geometry.get(JAVA_SHORT, 32L));
            this.triangles = count;
            // only the filled leading part of each buffer is copied
            MemorySegment.copy(position, JAVA_FLOAT, 0, positions, 0, count * 9);
            MemorySegment.copy(normal, JAVA_FLOAT, 0, normals, 0, count * 9);
            MemorySegment.copy(color, JAVA_FLOAT, 0, colors, 0, count * 9);
            MemorySegment.copy(uv, JAVA_FLOAT, 0, uvs, 0, count * 6);
            this.valid = true;
        }
    }
}
