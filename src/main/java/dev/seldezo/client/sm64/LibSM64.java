/*
 * Binds libsm64's C entry points through the Java foreign function API and exposes them as static
 * Java methods. load resolves each symbol and stores one downcall handle per function in static
 * fields. It can also install an upcall that forwards native debug prints to a Java consumer, and
 * only then marks the library loaded. Each wrapper calls its handle with invokeExact and turns any
 * failure into an unchecked exception through rethrow. writeSurface packs triangles into a
 * caller-owned native array in a 44-byte struct layout. All state is static and shared by every
 * thread, and those threads coordinate through LOCK.
 */
package dev.seldezo.client.sm64;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Path;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_FLOAT;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_SHORT;

/**
 * Raw FFM bindings to {@code sm64.dll} (libsm64). Callers serialize access to the library
 * through {@link #LOCK}.
 */
public final class LibSM64 {

    /** Serializes libsm64 calls across threads. */
    public static final ReentrantLock LOCK = new ReentrantLock();

    /** Size of the texture atlas libsm64 writes: 704x64. */
    public static final int TEXTURE_WIDTH = 704;
    public static final int TEXTURE_HEIGHT = 64;

    // Sizes of the native structs in bytes.
    public static final long SURFACE_SIZE = 44;
    /**
     * Nothing on the Java side checks these sizes against the native structs, so each one must
     * equal the real struct size byte for byte.
     */
    public static final long INPUTS_SIZE = 20;
    public static final long STATE_SIZE = 60;
    public static final long GEOMETRY_SIZE = 40;

    /**
     * Each handle stays null until load assigns it, so calling a wrapper before load throws a
     * NullPointerException, which rethrow passes through unchanged.
     */
    private static MethodHandle globalInit, globalTerminate;
    private static MethodHandle audioInit, audioTick;
    private static MethodHandle staticSurfacesLoad;
    private static MethodHandle marioCreate, marioTick, marioDelete;
    private static MethodHandle setAction, setActionArg, setPosition, setAngle, setFaceAngle;
    private static MethodHandle setVelocity, setForwardVelocity, setInvincibility;
    private static MethodHandle setWaterLevel, setGasLevel, setHealth;
    private static MethodHandle takeDamage, heal, kill, interactCap;
    private static MethodHandle attack, takeHurtCounter, getHeldObjectMatrix;
    private static MethodHandle setAnimationOverride, playSoundGlobal, setSoundVolume;
    private static MethodHandle registerDebugPrint, stopBackgroundMusic, getCurrentBackgroundMusic;

    /**
     * Set to true only as the last step of load, so any exception earlier in load leaves it false.
     */
    private static boolean loaded;
    /** Drain target for libsm64's debug prints, set by {@link #load}. */
    private static Consumer<String> debugSink;

    private LibSM64() {}

    public static boolean isLoaded() {
        return loaded;
    }

    /// Loads sm64.dll and binds every symbol.
    public static void load(Path dll, Consumer<String> debugLog) {
        Linker linker = Linker.nativeLinker();
        // Tying the lookup to the global arena keeps the library mapped for the rest of the
        // process; nothing in this class unloads it.
        SymbolLookup lib = SymbolLookup.libraryLookup(dll, Arena.global());

        // The first missing symbol makes down throw IllegalStateException, so a DLL lacking any of
        // these functions aborts load before loaded is set.
        globalInit = down(linker, lib, "sm64_global_init",
                FunctionDescriptor.ofVoid(ADDRESS, ADDRESS));
        globalTerminate = down(linker, lib, "sm64_global_terminate", FunctionDescriptor.ofVoid());
        audioInit = down(linker, lib, "sm64_audio_init", FunctionDescriptor.ofVoid(ADDRESS));
        audioTick = down(linker, lib, "sm64_audio_tick", FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS));
        staticSurfacesLoad = down(linker, lib, "sm64_static_surfaces_load",
                FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT));
        // F is declared at the end of the class, but as a static field it is set during class
        // initialization, which finishes before load can run.
        marioCreate = down(linker, lib, "sm64_mario_create",
                FunctionDescriptor.of(JAVA_INT, F, F, F));
        marioTick = down(linker, lib, "sm64_mario_tick",
                FunctionDescriptor.ofVoid(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
        marioDelete = down(linker, lib, "sm64_mario_delete", FunctionDescriptor.ofVoid(JAVA_INT));
        setAction = down(linker, lib, "sm64_set_mario_action",
                FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT));
        setActionArg = down(linker, lib, "sm64_set_mario_action_arg",
                FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT, JAVA_INT));
        setPosition = down(linker, lib, "sm64_set_mario_position",
                FunctionDescriptor.ofVoid(JAVA_INT, F, F, F));
        setAngle = down(linker, lib, "sm64_set_mario_angle",
                FunctionDescriptor.ofVoid(JAVA_INT, F, F, F));
        setFaceAngle = down(linker, lib, "sm64_set_mario_faceangle",
                FunctionDescriptor.ofVoid(JAVA_INT, F));
        setVelocity = down(linker, lib, "sm64_set_mario_velocity",
                FunctionDescriptor.ofVoid(JAVA_INT, F, F, F));
        setForwardVelocity = down(linker, lib, "sm64_set_mario_forward_velocity",
                FunctionDescriptor.ofVoid(JAVA_INT, F));
        // The carrier types chosen here fix the Java types the matching wrapper must pass to
        // invokeExact, e.g. short for setInvincibility and setHealth, byte for heal.
        setInvincibility = down(linker, lib, "sm64_set_mario_invincibility",
                FunctionDescriptor.ofVoid(JAVA_INT, JAVA_SHORT));
        setWaterLevel = down(linker, lib, "sm64_set_mario_water_level",
                FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT));
        setGasLevel = down(linker, lib, "sm64_set_mario_gas_level",
                FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT));
        setHealth = down(linker, lib, "sm64_set_mario_health",
                FunctionDescriptor.ofVoid(JAVA_INT, JAVA_SHORT));
        takeDamage = down(linker, lib, "sm64_mario_take_damage",
                FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT, JAVA_INT, F, F, F));
        heal = down(linker, lib, "sm64_mario_heal",
                FunctionDescriptor.ofVoid(JAVA_INT, JAVA_BYTE));
        kill = down(linker, lib, "sm64_mario_kill", FunctionDescriptor.ofVoid(JAVA_INT));
        interactCap = down(linker, lib, "sm64_mario_interact_cap",
                FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT, JAVA_SHORT, JAVA_BYTE));
        attack = down(linker, lib, "sm64_mario_attack",
                FunctionDescriptor.of(JAVA_BYTE, JAVA_INT, F, F, F, F));
        takeHurtCounter = down(linker, lib, "sm64_mario_take_hurt_counter",
                FunctionDescriptor.of(JAVA_INT, JAVA_INT));
        getHeldObjectMatrix = down(linker, lib, "sm64_mario_get_held_object_matrix",
                FunctionDescriptor.of(JAVA_BYTE, ADDRESS));
        setAnimationOverride = down(linker, lib, "sm64_mario_set_animation_override",
                FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT));
        playSoundGlobal = down(linker, lib, "sm64_play_sound_global",
                FunctionDescriptor.ofVoid(JAVA_INT));
        setSoundVolume = down(linker, lib, "sm64_set_sound_volume",
                FunctionDescriptor.ofVoid(F));
        stopBackgroundMusic = down(linker, lib, "sm64_stop_background_music",
                FunctionDescriptor.ofVoid(JAVA_SHORT));
        getCurrentBackgroundMusic = down(linker, lib, "sm64_get_current_background_music",
                FunctionDescriptor.of(JAVA_SHORT));
        registerDebugPrint = down(linker, lib, "sm64_register_debug_print_function",
                FunctionDescriptor.ofVoid(ADDRESS));

        // Route libsm64's debug prints to debugLog through an upcall stub.
        if (debugLog != null) {
            try {
                // The target's type void(MemorySegment) must match
                // FunctionDescriptor.ofVoid(ADDRESS) given to upcallStub below, or linking fails.
                MethodHandle target = MethodHandles.lookup().findStatic(LibSM64.class, "onDebugPrint",
                        MethodType.methodType(void.class, MemorySegment.class));
                // The sink is stored before the stub is registered, so a print fired during
                // registration already has somewhere to go.
                debugSink = debugLog;
                // The stub lives in the global arena because libsm64 keeps the function pointer;
                // an arena that closed would leave the library calling freed code.
                MemorySegment stub = linker.upcallStub(target,
                        FunctionDescriptor.ofVoid(ADDRESS), Arena.global());
                registerDebugPrint.invokeExact(stub);
            } catch (Throwable t) {
                // Any lookup, linking or native failure in this block surfaces as
                // IllegalStateException, and loaded stays false.
                throw new IllegalStateException("could not register libsm64 debug print", t);
            }
        }
        loaded = true;
    }

    /** libsm64's debug-print upcall: drains the incoming C string into the logger. */
    private static void onDebugPrint(MemorySegment cString) {
        // Read once into a local so the null check and the call see the same value.
        Consumer<String> sink = debugSink;
        if (sink != null) {
            // The pointer arrives as a zero-length segment; reinterpret widens it to 4096 bytes so
            // getString can scan for the terminating NUL within that window. An exception escaping
            // an upcall ends the JVM, so the sink must not throw.
            sink.accept(cString.reinterpret(4096).getString(0));
        }
    }

    /**
     * The descriptor must match the real C prototype, since the linker cannot detect a mismatch in
     * argument or return types.
     */
    private static MethodHandle down(Linker linker, SymbolLookup lib, String name, FunctionDescriptor fd) {
        MemorySegment addr = lib.find(name)
                .orElseThrow(() -> new IllegalStateException("sm64.dll is missing " + name));
        return linker.downcallHandle(addr, fd);
    }

    /**
     * Returns rather than throws for RuntimeException so callers can write throw rethrow(t),
     * letting the compiler see each wrapper end in a throw; Errors propagate directly and checked
     * throwables are wrapped in IllegalStateException.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException r) return r;
        if (t instanceof Error e) throw e;
        return new IllegalStateException(t);
    }

    // Thin wrappers that rethrow native call failures unchecked.

    public static void globalInit(MemorySegment rom, MemorySegment outTexture) {
        // invokeExact needs argument and return types to match the handle exactly, which is why
        // wrappers cast results to int, short or byte; a mismatch throws WrongMethodTypeException.
        try { globalInit.invokeExact(rom, outTexture); } catch (Throwable t) { throw rethrow(t); }
    }
    public static void globalTerminate() { try { globalTerminate.invokeExact(); } catch (Throwable t) { throw rethrow(t); } }
    public static void audioInit(MemorySegment rom) { try { audioInit.invokeExact(rom); } catch (Throwable t) { throw rethrow(t); } }
    public static int audioTick(int numQueued, int numDesired, MemorySegment out) {
        // Returns the native int unchanged; MarioAudio uses it as the number of frames written
        // into out.
        try { return (int) audioTick.invokeExact(numQueued, numDesired, out); } catch (Throwable t) { throw rethrow(t); }
    }
    public static void staticSurfacesLoad(MemorySegment surfaces, int count) {
        try { staticSurfacesLoad.invokeExact(surfaces, count); } catch (Throwable t) { throw rethrow(t); }
    }
    public static int marioCreate(float x, float y, float z) {
        // The returned int is the id that every per-Mario wrapper below takes as its first
        // argument.
        try { return (int) marioCreate.invokeExact(x, y, z); } catch (Throwable t) { throw rethrow(t); }
    }
    public static void marioTick(int id, MemorySegment inputs, MemorySegment outState, MemorySegment outGeom) {
        try { marioTick.invokeExact(id, inputs, outState, outGeom); } catch (Throwable t) { throw rethrow(t); }
    }
    public static void marioDelete(int id) { try { marioDelete.invokeExact(id); } catch (Throwable t) { throw rethrow(t); } }
    public static void setAction(int id, int action) { try { setAction.invokeExact(id, action); } catch (Throwable t) { throw rethrow(t); } }
    public static void setActionArg(int id, int action, int arg) { try { setActionArg.invokeExact(id, action, arg); } catch (Throwable t) { throw rethrow(t); } }
    public static void setPosition(int id, float x, float y, float z) { try { setPosition.invokeExact(id, x, y, z); } catch (Throwable t) { throw rethrow(t); } }
    public static void setAngle(int id, float x, float y, float z) { try { setAngle.invokeExact(id, x, y, z); } catch (Throwable t) { throw rethrow(t); } }
    public static void setFaceAngle(int id, float yaw) { try { setFaceAngle.invokeExact(id, yaw); } catch (Throwable t) { throw rethrow(t); } }
    public static void setVelocity(int id, float x, float y, float z) { try { setVelocity.invokeExact(id, x, y, z); } catch (Throwable t) { throw rethrow(t); } }
    public static void setForwardVelocity(int id, float v) { try { setForwardVelocity.invokeExact(id, v); } catch (Throwable t) { throw rethrow(t); } }
    public static void setInvincibility(int id, short timer) { try { setInvincibility.invokeExact(id, timer); } catch (Throwable t) { throw rethrow(t); } }
    public static void setWaterLevel(int id, int level) { try { setWaterLevel.invokeExact(id, level); } catch (Throwable t) { throw rethrow(t); } }
    public static void setGasLevel(int id, int level) { try { setGasLevel.invokeExact(id, level); } catch (Throwable t) { throw rethrow(t); } }
    public static void setHealth(int id, short health) { try { setHealth.invokeExact(id, health); } catch (Throwable t) { throw rethrow(t); } }
    public static void takeDamage(int id, int damage, int subtype, float dstX, float dstY, float dstZ) {
        try { takeDamage.invokeExact(id, damage, subtype, dstX, dstY, dstZ); } catch (Throwable t) { throw rethrow(t); }
    }
    public static void heal(int id, byte healCounter) { try { heal.invokeExact(id, healCounter); } catch (Throwable t) { throw rethrow(t); } }
    public static void kill(int id) { try { kill.invokeExact(id); } catch (Throwable t) { throw rethrow(t); } }
    public static void interactCap(int id, int capFlag, short capTime, boolean playMusic) {
        // The native parameter is a byte, so the boolean goes across as 1 or 0.
        try { interactCap.invokeExact(id, capFlag, capTime, (byte) (playMusic ? 1 : 0)); } catch (Throwable t) { throw rethrow(t); }
    }
    public static boolean attack(int id, float x, float y, float z, float hitboxHeight) {
        // Any nonzero byte from native code counts as true, not only 1.
        try { return (byte) attack.invokeExact(id, x, y, z, hitboxHeight) != 0; } catch (Throwable t) { throw rethrow(t); }
    }
    public static int takeHurtCounter(int id) { try { return (int) takeHurtCounter.invokeExact(id); } catch (Throwable t) { throw rethrow(t); } }
    public static boolean getHeldObjectMatrix(MemorySegment out16) {
        try { return (byte) getHeldObjectMatrix.invokeExact(out16) != 0; } catch (Throwable t) { throw rethrow(t); }
    }
    public static void setAnimationOverride(int id, int anim) { try { setAnimationOverride.invokeExact(id, anim); } catch (Throwable t) { throw rethrow(t); } }
    public static void playSoundGlobal(int soundBits) { try { playSoundGlobal.invokeExact(soundBits); } catch (Throwable t) { throw rethrow(t); } }
    public static void setSoundVolume(float volume) { try { setSoundVolume.invokeExact(volume); } catch (Throwable t) { throw rethrow(t); } }
    public static void stopBackgroundMusic(short seqId) { try { stopBackgroundMusic.invokeExact(seqId); } catch (Throwable t) { throw rethrow(t); } }
    /** The current background music sequence id. */
    public static short getCurrentBackgroundMusic() {
        try { return (short) getCurrentBackgroundMusic.invokeExact(); } catch (Throwable t) { throw rethrow(t); }
    }

    /** Writes one SurfaceFFI (44 bytes) at the given index; the force field is always 0. */
    public static void writeSurface(MemorySegment array, int index, short type, short terrain,
            int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3) {
        // index is promoted to long before multiplying, so b cannot overflow int; e.g. index 3
        // gives b = 132 and fills bytes 132 through 175.
        long b = index * SURFACE_SIZE;
        array.set(JAVA_SHORT, b, type);
        array.set(JAVA_SHORT, b + 2, (short) 0);
        array.set(JAVA_SHORT, b + 4, terrain);
        // +6: alignment padding
        array.set(JAVA_INT, b + 8, x1);
        array.set(JAVA_INT, b + 12, y1);
        array.set(JAVA_INT, b + 16, z1);
        array.set(JAVA_INT, b + 20, x2);
        array.set(JAVA_INT, b + 24, y2);
        array.set(JAVA_INT, b + 28, z2);
        array.set(JAVA_INT, b + 32, x3);
        array.set(JAVA_INT, b + 36, y3);
        array.set(JAVA_INT, b + 40, z3);
    }

    /**
     * Short alias for JAVA_FLOAT, used in the descriptors in load.
     */
    public static final ValueLayout.OfFloat F = JAVA_FLOAT;
}
