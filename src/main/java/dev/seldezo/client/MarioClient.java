package dev.seldezo.client;

import dev.seldezo.SeldeZo;
import dev.seldezo.MarioPlayer;
import dev.seldezo.client.render.MarioTexture;
import dev.seldezo.client.sm64.LibSM64;
import dev.seldezo.client.sm64.MarioAudio;
import dev.seldezo.client.sm64.MarioSim;
import dev.seldezo.client.sm64.SM64;
import dev.seldezo.net.MarioPayloads;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the local player's Mario. Ticks the libsm64 simulation at 30 Hz,
 * drives the player's position from it and interpolates between simulation
 * ticks for rendering.
 */
public final class MarioClient {
    private MarioClient() {
    }

    private static final double SIM_DT = 1.0 / 30.0;
    // Enables extra trace logging (-Dseldezo.test).
    private static final boolean TRACE = System.getProperty("seldezo.test") != null;

    // Once Mario is this far from the frame origin (in sim units), the origin
    // is moved to him so sim coordinates stay small.
    private static final float RECENTER_DISTANCE = 3200.0F;

    public static boolean nativeReady;
    public static String failure;
    public static boolean enabled = true;

    private static MarioTexture texture;
    private static MarioAudio audio;
    private static final MarioFrame frame = new MarioFrame();
    private static WorldCollision collision;
    private static MarioSim sim;

    private static ClientLevel simLevel;
    private static LocalPlayer simPlayer;

    private static long lastNanos;
    private static double accumulator;
    private static float alpha;
    private static int simFrames;
    private static boolean puppet;
    private static boolean wasSleeping;
    private static boolean deathHandled;

    private static Vec3 lastApplied;
    private static Vec3 pendingTeleport;
    private static final ArrayDeque<float[]> pendingHurts = new ArrayDeque<>();
    private static final Map<Integer, Integer> attackCooldown = new HashMap<>();
    private static boolean failureShown;

    // Key states as polled on the last sim tick.
    public static boolean keyForward, keyBack, keyLeft, keyRight, keyJump, keySneak, keyWalk;
    private static boolean jumpWasDown;
    private static boolean attackWasDown;
    private static int attackHeldFrames;

    public static void init() {
        try {
            MarioConfig config = MarioConfig.load();
            enabled = config.enabled;
            byte[] rom = RomLoader.load(config);
            Path dll = NativeExtractor.extractDll();
            LibSM64.load(dll, Boolean.getBoolean("seldezo.debugNative")
                    ? message -> SeldeZo.LOGGER.info("[libsm64] {}", message) : null);

            // The ROM is copied into 16-byte-aligned native memory that lives as long as the
            // process. Both init calls read it.
            MemorySegment romSeg = Arena.global().allocate(rom.length, 16);
            MemorySegment.copy(rom, 0, romSeg, ValueLayout.JAVA_BYTE, 0, rom.length);
            // The atlas buffer outlives everything; global arenas are never closed.
            MemorySegment atlas = Arena.global().allocate(180224L, 16);
            LibSM64.LOCK.lock();
            try {
                LibSM64.globalInit(romSeg, atlas);
                LibSM64.audioInit(romSeg);
            } finally {
                LibSM64.LOCK.unlock();
            }

            // The atlas is read into a Java array only after globalInit has run.
            byte[] atlasBytes = atlas.toArray(ValueLayout.JAVA_BYTE);
            texture = new MarioTexture(atlasBytes);

            // -Dseldezo.noAudio skips starting Mario's sound output.
            if (!Boolean.getBoolean("seldezo.noAudio")) {
                audio = new MarioAudio(MarioClient::audioVolume);
                audio.start();
            }

            nativeReady = true;
            SeldeZo.LOGGER.info("SeldeZo ready: libsm64 loaded with {} ROM", RomLoader.regionName(rom));
        } catch (Throwable t) {
            // Some exceptions carry no message, so the exception's toString is shown instead.
            failure = t.getMessage() == null ? t.toString() : t.getMessage();
            SeldeZo.LOGGER.error("SeldeZo disabled: {}", failure, t);
        }
    }

    private static double audioVolume() {
        Minecraft mc = Minecraft.getInstance();
        // Options may not exist yet early in startup; full volume is used until they do.
        if (mc.options == null) {
            return 1.0;
        }
        return mc.options.getSoundSourceVolume(SoundSource.MASTER)
                * mc.options.getSoundSourceVolume(SoundSource.PLAYERS);
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        MarioConfig config = MarioConfig.load();
        config.enabled = on;
        config.save();
        if (!on) {
            despawn();
        }
    }

    private static void spawn(LocalPlayer player, ClientLevel level) {
        BlockPos bp = player.blockPosition();
        frame.ox = bp.getX();
        frame.oy = bp.getY();
        frame.oz = bp.getZ();
        collision = new WorldCollision();
        LibSM64.LOCK.lock();
        try {
            // Collision is built around the same block the origin was just set to, before the sim
            // exists.
            collision.rebuild(level, frame, bp.getX(), bp.getY(), bp.getZ());
            sim = new MarioSim(frame.toSimX(player.getX()), frame.toSimY(player.getY()), frame.toSimZ(player.getZ()));
            // Minecraft yaw in degrees becomes a negated radian angle. checkAttacks reverses this
            // with -faceAngle * Mth.RAD_TO_DEG.
            LibSM64.setFaceAngle(sim.id, -player.getYRot() * Mth.DEG_TO_RAD);
            LibSM64.setGasLevel(sim.id, -1_000_000);
            LibSM64.setAction(sim.id, SM64.ACT_IDLE);
        } finally {
            LibSM64.LOCK.unlock();
        }
        simLevel = level;
        simPlayer = player;
        // Per-spawn state is reset so nothing carries over from an earlier Mario. With lastApplied
        // null, the first drive adopts the player's position.
        accumulator = 0.0;
        lastNanos = System.nanoTime();
        lastApplied = null;
        pendingTeleport = null;
        pendingHurts.clear();
        attackCooldown.clear();
        deathHandled = false;
        wasSleeping = false;
        simFrames = 0;
        lastJumpPressFrame = -1_000;
        poseOverride = -1;

        ((MarioPlayer) player).seldezo$setMario(true);
        player.refreshDimensions();
        if (ClientPlayNetworking.canSend(MarioPayloads.Hello.TYPE)) {
            ClientPlayNetworking.send(new MarioPayloads.Hello(true));
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.getCameraType().isFirstPerson() && MarioConfig.load().thirdPersonOnSpawn) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        SeldeZo.LOGGER.info("Mario spawned (id {}) at {}", sim.id, player.position());
    }

    public static void despawn() {
        if (sim != null) {
            sim.delete();
            sim = null;
        }
        if (collision != null) {
            collision.close();
            collision = null;
        }
        if (simPlayer != null) {
            ((MarioPlayer) simPlayer).seldezo$setMario(false);
            simPlayer.refreshDimensions();
            // Hello(false) goes out only while the player is still the client's current one, not
            // for a player from a world already left.
            if (simPlayer == Minecraft.getInstance().player && ClientPlayNetworking.canSend(MarioPayloads.Hello.TYPE)) {
                ClientPlayNetworking.send(new MarioPayloads.Hello(false));
            }
        }
        simLevel = null;
        simPlayer = null;
    }

    public static void onFrame(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (!nativeReady || !enabled || player == null || mc.level == null) {
            if (sim != null) {
                despawn();
            }
            // failureShown is never reset, so the load error is shown once per game session.
            if (!nativeReady && player != null && !failureShown && failure != null) {
                failureShown = true;
                player.sendSystemMessage(Component.literal("§c[SeldeZo] Mario indisponible : " + failure));
            }
            return;
        }
        // A new level or player despawns here. The check below then respawns Mario in the same
        // frame.
        if (sim != null && (simLevel != mc.level || simPlayer != player)) {
            despawn();
        }
        // Mario only runs when the server accepts the mod's payloads.
        if (!ClientPlayNetworking.canSend(MarioPayloads.Hello.TYPE)) {
            if (sim != null) {
                despawn();
            }
            return;
        }
        if (sim == null) {
            try {
                spawn(player, mc.level);
            } catch (RuntimeException e) {
                SeldeZo.LOGGER.error("Could not spawn Mario", e);
                enabled = false;
                return;
            }
        }

        long now = System.nanoTime();
        // A long hitch adds at most 0.25 s. With under one SIM_DT left over, that is at most 8
        // catch-up ticks, not hundreds after a 2 s freeze.
        double dt = Math.min((now - lastNanos) / 1_000_000_000.0, 0.25);
        lastNanos = now;
        // lastNanos keeps advancing while paused, so time spent paused is dropped rather than
        // simulated on resume.
        if (!mc.isPaused()) {
            accumulator += dt;
            while (accumulator >= SIM_DT) {
                accumulator -= SIM_DT;
                step(mc, player);
            }
        }
        // This is the fraction of the next tick already elapsed, in [0, 1). renderPos blends
        // previous toward current by it. For example, 0.02 s left gives 0.6.
        alpha = (float) (accumulator / SIM_DT);
        texture.uploadIfDirty();
    }

    /** Whether Mario follows the player instead of driving him. */
    private static boolean shouldPuppet(LocalPlayer player) {
        return player.isPassenger() || player.isSpectator()
                || player.getAbilities().flying || player.isSleeping() || player.isFallFlying();
    }

    /** One 30 Hz libsm64 tick. */
    private static void step(Minecraft mc, LocalPlayer player) {
        ClientLevel level = mc.level;
        boolean nowPuppet = shouldPuppet(player);
        // Clearing lastApplied makes the next applyToPlayer adopt the player's current position.
        // This way switching between puppet and driving moves Mario to the player, not the other
        // way round.
        if (nowPuppet != puppet) {
            puppet = nowPuppet;
            lastApplied = null;
        }
        LibSM64.LOCK.lock();
        try {
            MarioSim.MarioFrameData cur = sim.current;
            // applyToPlayer only records the teleport without taking the lock. It is carried out
            // here, under the lock, before anything reads Mario's position.
            if (pendingTeleport != null) {
                teleportSim(pendingTeleport);
                pendingTeleport = null;
            }
            if (puppet) {
                if (TRACE && (simFrames % 15) == 0) {
                    SeldeZo.LOGGER.info("[trace] puppet player=({}, {}, {}) -> sim=({}, {}, {}) origin=({}, {}, {})",
                        player.getX(), player.getY(), player.getZ(),
                        frame.toSimX(player.getX()), frame.toSimY(player.getY()), frame.toSimZ(player.getZ()),
                        frame.ox, frame.oy, frame.oz);
                }
                // Mario is glued to the player exactly.
                LibSM64.setPosition(sim.id,
                    frame.toSimX(player.getX()), frame.toSimY(player.getY()), frame.toSimZ(player.getZ()));
                LibSM64.setVelocity(sim.id, 0, 0, 0);
                LibSM64.setForwardVelocity(sim.id, 0);
            }
            updatePuppetPose(player);
            handleSleep(player);

            // Until the sim has produced a valid frame, the player's own position stands in for
            // Mario's.
            float mx = cur.valid ? cur.pos[0] : frame.toSimX(player.getX());
            float my = cur.valid ? cur.pos[1] : frame.toSimY(player.getY());
            float mz = cur.valid ? cur.pos[2] : frame.toSimZ(player.getZ());
            if (Math.abs(mx) > RECENTER_DISTANCE || Math.abs(my) > RECENTER_DISTANCE || Math.abs(mz) > RECENTER_DISTANCE) {
                recenter(mx, my, mz);
                // recenter rewrote sim.current, so the old values are stale.
                mx = sim.current.pos[0];
                my = sim.current.pos[1];
                mz = sim.current.pos[2];
            }
            double wx = frame.toWorldX(mx), wy = frame.toWorldY(my), wz = frame.toWorldZ(mz);
            int bx = Mth.floor(wx), by = Mth.floor(wy), bz = Mth.floor(wz);
            // Mario only simulates inside loaded chunks: the world under him is
            // what his collision is built from.
            if (!level.getChunkSource().hasChunk(bx >> 4, bz >> 4)) {
                collision.dirty = true;
                return;
            }
            // Chunks load in around Mario, so keep retrying while some were
            // missing from the last rebuild.
            if (collision.missingChunks && (simFrames % 10) == 0) {
                collision.dirty = true;
            }
            if (collision.needsRebuild(bx, by, bz)) {
                collision.rebuild(level, frame, bx, by, bz);
            }
            double water = collision.findWaterLevel(level, wx, wy + 0.1, wz);
            LibSM64.setWaterLevel(sim.id, Double.isNaN(water) ? -1_000_000 : Math.round(frame.toSimY(water)));

            // The value set here is kept so the health the sim consumed during this tick can be
            // measured against it afterwards.
            int healthSet = syncHealth(player);
            while (!pendingHurts.isEmpty()) {
                float[] hurtInfo = pendingHurts.poll();
                LibSM64.takeDamage(sim.id, (int) hurtInfo[0], 0, hurtInfo[1], hurtInfo[2], hurtInfo[3]);
            }

            // Keys are polled even without control so the public key fields stay current. Only the
            // inputs passed to the sim are gated.
            boolean controls = !puppet && mc.gui.screen() == null && player.isAlive();
            keyForward = mc.options.keyUp.isDown();
            keyBack = mc.options.keyDown.isDown();
            keyLeft = mc.options.keyLeft.isDown();
            keyRight = mc.options.keyRight.isDown();
            keyJump = mc.options.keyJump.isDown();
            keySneak = mc.options.keyShift.isDown();
            keyWalk = mc.options.keySprint.isDown();

            // handleCreativeFlightToggle updates jumpWasDown, so this call must come first.
            // Otherwise the fresh-press test here would always see the jump as already held.
            handleElytra(player, controls && keyJump && !jumpWasDown, sim.current);
            handleCreativeFlightToggle(player, controls && keyJump);

            float stickX = 0, stickY = 0;
            if (controls) {
                stickY = (keyForward ? 1 : 0) - (keyBack ? 1 : 0);
                stickX = (keyLeft ? 1 : 0) - (keyRight ? 1 : 0);
                // Diagonals are normalised: forward plus left gives 0.707 on each axis, not 1.
                float mag = (float) Math.sqrt(stickX * stickX + stickY * stickY);
                if (mag > 1) {
                    stickX /= mag;
                    stickY /= mag;
                }
                // Holding the sprint key slows Mario to a walk.
                if (keyWalk) {
                    // Walking keeps 45% of the stick magnitude.
                    stickX *= 0.45F;
                    stickY *= 0.45F;
                }
            }

            // The camera's yaw gives libsm64 the direction the stick is relative to.
            float camYaw = mc.gameRenderer.mainCamera().yRot() * Mth.DEG_TO_RAD;
            boolean jump = controls && keyJump;
            boolean attackHeld = controls && mc.options.keyAttack.isDown();
            attackHeldFrames = attackHeld ? attackHeldFrames + 1 : 0;
            // Holding attack keeps re-pressing B: 4 frames down, 4 frames up.
            boolean attack = attackHeld && (attackHeldFrames <= 4 || attackHeldFrames % 8 < 4);
            boolean sneak = controls && keySneak;
            // On a fresh press outside the air/swim actions, turn Mario to
            // where the player is looking.
            if (attack && !attackWasDown && attackHeldFrames <= 4 && (sim.current.action & (SM64.ACT_FLAG_AIR | SM64.ACT_FLAG_SWIMMING)) == 0) {
                LibSM64.setFaceAngle(sim.id, -player.getYRot() * Mth.DEG_TO_RAD);
            }
            attackWasDown = attack;

            int actionBefore = sim.current.action;
            sim.tick(Mth.sin(camYaw), -Mth.cos(camYaw), stickX, stickY, jump, attack, sneak);
            simFrames++;
            MarioSim.MarioFrameData now = sim.current;

            // Damage libsm64 reported plus health the sim consumed (64 sim
            // health per unit), sent to the server as 0.625 per unit. Entering
            // the lava boost is not sent.
            int hurt = LibSM64.takeHurtCounter(sim.id);
            // Health the sim lost since syncHealth set it, in whole units. For example, 1152 set
            // and 1088 left gives 1 unit, sent as 0.625. Math.max drops gains, so healing never
            // cancels reported hurt.
            int consumed = Math.max(0, (healthSet - now.health) / 64);
            int units = hurt + consumed;
            // True only on the tick the action is entered. Later ticks in it still report damage.
            boolean lava = now.action == SM64.ACT_LAVA_BOOST && actionBefore != SM64.ACT_LAVA_BOOST;
            if (units > 0 && !lava && !puppet && player.isAlive() && !player.isCreative()
                    && ClientPlayNetworking.canSend(MarioPayloads.SelfDamage.TYPE)) {
                ClientPlayNetworking.send(new MarioPayloads.SelfDamage(units * 0.625F));
            }

            if (!puppet && player.isAlive()) {
                checkAttacks(level, player, now);
            }
        } finally {
            LibSM64.LOCK.unlock();
        }
    }

    // Two jump presses within this many sim frames count as a double tap.
    private static final int DOUBLE_TAP_WINDOW_FRAMES = 10;
    /**
     * Far below any reachable simFrames value, so the first tap after start can never count as a
     * double tap.
     */
    private static int lastJumpPressFrame = -1_000;

    /**
     * Starts creative flight when jump is double-tapped within
     * {@link #DOUBLE_TAP_WINDOW_FRAMES} sim frames.
     *
     * @param jumpDown whether jump is held this tick and the player is in control
     */
    private static void handleCreativeFlightToggle(LocalPlayer player, boolean jumpDown) {
        // A double tap only turns flight on. While flying, shouldPuppet takes Mario out of
        // control.
        if (jumpDown && !jumpWasDown) {
            if (player.getAbilities().mayfly && !player.getAbilities().flying
                    && simFrames - lastJumpPressFrame <= DOUBLE_TAP_WINDOW_FRAMES) {
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                lastJumpPressFrame = -1_000; // fresh state: next tap starts over
            } else {
                // first tap: remember when it happened
                lastJumpPressFrame = simFrames;
            }
        }
        jumpWasDown = jumpDown;
    }

    // Last animation override sent to libsm64, so it is only sent on change;
    // -1 means no override.
    private static int poseOverride = -1;

    /**
     * Picks a fixed animation for Mario while the player rides something or
     * flies, and clears it otherwise.
     */
    private static void updatePuppetPose(LocalPlayer player) {
        int want = -1;
        float yaw = player.getYRot();
        if (player.isPassenger()) {
            want = SM64.MARIO_ANIM_RIDING_SHELL;
            // Face along the vehicle.
            yaw = player.getVehicle() != null ? player.getVehicle().getYRot() : player.yBodyRot;
        } else if (player.isFallFlying() || player.getAbilities().flying) {
            want = SM64.MARIO_ANIM_WING_CAP_FLY;
        }
        if (want != poseOverride) {
            LibSM64.setAnimationOverride(sim.id, want);
            poseOverride = want;
        }
        // While an override is active, Mario faces the chosen yaw.
        if (want >= 0) {
            LibSM64.setFaceAngle(sim.id, -yaw * Mth.DEG_TO_RAD);
        }
    }

    /**
     * Starts elytra gliding when jump is pressed while Mario is airborne and
     * not rising, carrying his velocity over to the player.
     */
    private static void handleElytra(LocalPlayer player, boolean jumpPressedNow, MarioSim.MarioFrameData data) {
        // Gliding starts only when airborne and not rising.
        if (!jumpPressedNow || puppet || (data.action & SM64.ACT_FLAG_AIR) == 0 || data.vel[1] > 0 || data.action == SM64.ACT_AIR_HIT_WALL) return;

        if (player.tryToStartFallFlying()) {
            player.connection.send(new ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.START_FALL_FLYING));
            float scale = 0.015F; // sim velocity to player delta movement
            // For example, a sim velocity of 40 becomes 0.6 blocks per tick.
            player.setDeltaMovement(data.vel[0] * scale, data.vel[1] * scale, data.vel[2] * scale);
        }
    }

    private static void handleSleep(LocalPlayer player) {
        boolean sleeping = player.isSleeping();
        if (sleeping && !wasSleeping) {
            // Mario goes to sleep along with the player.
            LibSM64.setAction(sim.id, SM64.ACT_START_SLEEPING);
        } else if (!sleeping && wasSleeping) {
            LibSM64.setAction(sim.id, SM64.ACT_IDLE);
        }
        wasSleeping = sleeping;
    }

    private static int syncHealth(LocalPlayer player) {
        if (player.isDeadOrDying()) {
            // kill is sent once per death. deathHandled rearms as soon as the player is no longer
            // dying.
            if (!deathHandled) {
                deathHandled = true;
                LibSM64.kill(sim.id);
            }
            return 0xFF;
        }
        deathHandled = false;
        // Math.max keeps a zero max health from dividing by zero.
        float frac = player.getHealth() / Math.max(1, player.getMaxHealth());
        // Living players never show fewer than 1 wedge. For example, 10 of 20 health gives 4
        // wedges and sim health 0x480 (1152).
        int wedges = Mth.clamp(Mth.ceil(frac * 8), 1, 8);
        // Aim for the middle of each wedge's 256-unit range.
        int health = (wedges * 0x100) + 0x80;
        LibSM64.setHealth(sim.id, (short) health);
        return health;
    }

    /** Moves Mario, and the frame origin with him, to where the player was moved. */
    private static void teleportSim(Vec3 to) {
        BlockPos bp = BlockPos.containing(to);
        // The origin change in sim units, 100 per block, taken before the origin is overwritten.
        float dx = (frame.ox - bp.getX()) * MarioFrame.SCALE;
        float dy = (frame.oy - bp.getY()) * MarioFrame.SCALE;
        float dz = (frame.oz - bp.getZ()) * MarioFrame.SCALE;
        frame.ox = bp.getX();
        frame.oy = bp.getY();
        frame.oz = bp.getZ();
        collision.dirty = true;
        collision.rebuild(simLevel, frame, bp.getX(), bp.getY(), bp.getZ());
        float sx = frame.toSimX(to.x), sy = frame.toSimY(to.y), sz = frame.toSimZ(to.z);
        LibSM64.setPosition(sim.id, sx, sy, sz);
        LibSM64.setVelocity(sim.id, 0, 0, 0);
        LibSM64.setForwardVelocity(sim.id, 0);
        // The current frame first moves with the origin, then snaps onto the new position. Copying
        // it into previous stops renderPos from blending across the jump.
        shiftFrame(sim.current, dx, dy, dz);
        snapFrame(sim.current, sx, sy, sz);
        copyFrame(sim.current, sim.previous);
    }

    /**
     * Slides the whole coordinate frame so Mario sits near the origin again.
     * Everything libsm64 reported is offset by the same delta, so Mario does
     * not move in the world.
     */
    private static void recenter(float mx, float my, float mz) {
        int nx = Mth.floor(frame.toWorldX(mx));
        int ny = Mth.floor(frame.toWorldY(my));
        int nz = Mth.floor(frame.toWorldZ(mz));
        float dx = (frame.ox - nx) * MarioFrame.SCALE;
        float dy = (frame.oy - ny) * MarioFrame.SCALE;
        float dz = (frame.oz - nz) * MarioFrame.SCALE;
        frame.ox = nx;
        frame.oy = ny;
        frame.oz = nz;
        LibSM64.setPosition(sim.id, mx + dx, my + dy, mz + dz);
        // Both frames shift by the same amount, so the render interpolation between them stays
        // continuous.
        shiftFrame(sim.current, dx, dy, dz);
        shiftFrame(sim.previous, dx, dy, dz);
        collision.dirty = true;
    }

    private static void shiftFrame(MarioSim.MarioFrameData data, float dx, float dy, float dz) {
        data.pos[0] += dx;
        data.pos[1] += dy;
        data.pos[2] += dz;
        // positions holds 3 vertices of 3 floats per triangle, the same triangles * 9 that
        // copyFrame copies.
        for (int i = 0; i < data.triangles * 3; i++) {
            data.positions[3 * i] += dx;
            data.positions[3 * i + 1] += dy;
            data.positions[3 * i + 2] += dz;
        }
        // Only entries 12–14 of held move with Mario; the other 13 are left as they are.
        data.held[12] += dx;
        data.held[13] += dy;
        data.held[14] += dz;
    }

    private static void snapFrame(MarioSim.MarioFrameData data, float x, float y, float z) {
        shiftFrame(data, x - data.pos[0], y - data.pos[1], z - data.pos[2]);
    }

    private static void copyFrame(MarioSim.MarioFrameData from, MarioSim.MarioFrameData to) {
        System.arraycopy(from.pos, 0, to.pos, 0, 3);
        to.triangles = from.triangles;
        // Only the used part of each array is copied, sized by triangles.
        System.arraycopy(from.positions, 0, to.positions, 0, from.triangles * 9);
        System.arraycopy(from.normals, 0, to.normals, 0, from.triangles * 9);
        System.arraycopy(from.colors, 0, to.colors, 0, from.triangles * 9);
        System.arraycopy(from.uvs, 0, to.uvs, 0, from.triangles * 6);
        System.arraycopy(from.held, 0, to.held, 0, 16);
        to.hasHeld = from.hasHeld;
        to.valid = from.valid;
    }

    /**
     * While Mario is in an attacking action, lets libsm64 test living entities
     * near him and reports hits to the server, with a short per-entity cooldown.
     */
    private static void checkAttacks(ClientLevel level, LocalPlayer player, MarioSim.MarioFrameData data) {
        int kind = attackKind(data);
        if (kind < 0) {
            return;
        }
        double wx = frame.toWorldX(data.pos[0]);
        double wy = frame.toWorldY(data.pos[1]);
        double wz = frame.toWorldZ(data.pos[2]);
        // Stomps and ground pounds probe around Mario himself; the others probe ahead
        // of him along his facing.
        boolean frontal = kind != MarioPayloads.STOMP && kind != MarioPayloads.GROUND_POUND;
        double ahead = frontal ? 0.6 : 0.0;
        // The box spans 0.2 below Mario's feet to 1.6 above, and reach on each horizontal side.
        double reach = kind == MarioPayloads.STOMP ? 0.45 : kind == MarioPayloads.GROUND_POUND ? 1.2 : 0.75;
        double cx = wx + Mth.sin(data.faceAngle) * ahead;
        double cz = wz + Mth.cos(data.faceAngle) * ahead;
        AABB box = new AABB(cx - reach, wy - 0.2, cz - reach, cx + reach, wy + 1.6, cz + reach);

        float yawDeg = -data.faceAngle * Mth.RAD_TO_DEG;
        // The query skips the player himself, dead entities and spectating players.
        for (Entity e : level.getEntities(player, box, candidate -> candidate instanceof LivingEntity le && le.isAlive() && !(candidate instanceof Player pl && pl.isSpectator()))) {
            Integer until = attackCooldown.get(e.getId());
            if (until != null && until > simFrames) {
                continue;
            }
            AABB eb = e.getBoundingBox();
            float tx = frame.toSimX(e.getX());
            float tz = frame.toSimZ(e.getZ());
            // A stomp strikes near the top of the target, the others at its middle.
            float ty = frame.toSimY(kind == MarioPayloads.STOMP ? eb.maxY - 0.25 : (eb.minY + eb.maxY) / 2);
            // The target's height is passed in sim units, 100 per block.
            boolean hit = LibSM64.attack(sim.id, tx, ty, tz, (float) (eb.getYsize() * MarioFrame.SCALE));
            if (TRACE) {
                SeldeZo.LOGGER.info("[trace] attack kind={} on {} at ({}, {}, {}) mario=({}, {}, {}) face={} flags={} -> {}",
                    kind, e.getName().getString(), tx, ty, tz,
                    data.pos[0], data.pos[1], data.pos[2], data.faceAngle, Integer.toHexString(data.flags), hit);
            }
            if (hit) {
                // A struck entity cannot be hit again for 12 sim frames, 0.4 s.
                attackCooldown.put(e.getId(), simFrames + 12);
                ClientPlayNetworking.send(new MarioPayloads.Attack(e.getId(), kind, yawDeg));
            }
        }
        // Entries whose cooldown has run out are pruned so the map does not grow with every entity
        // ever hit.
        attackCooldown.values().removeIf(value -> value < simFrames);
    }

    /** 0 punch, 1 kick, 2 falling onto a target, 3..6 other attacks; -1: not an attack. */
    private static int attackKind(MarioSim.MarioFrameData data) {
        int act = data.action;
        // Exact actions are matched before the generic airborne-and-falling case, so they never
        // fall through to STOMP.
        if (act == SM64.ACT_GROUND_POUND || act == SM64.ACT_GROUND_POUND_LAND) return MarioPayloads.GROUND_POUND;
        if (act == SM64.ACT_SLIDE_KICK || act == SM64.ACT_SLIDE_KICK_SLIDE) return MarioPayloads.SLIDE_KICK;
        if (act == SM64.ACT_DIVE || act == SM64.ACT_DIVE_SLIDE) return MarioPayloads.DIVE;
        if (act == SM64.ACT_PUNCHING || act == SM64.ACT_MOVE_PUNCHING || act == SM64.ACT_JUMP_KICK) {
            // When several flags are set, TRIP wins over KICK and KICK wins over PUNCH.
            if ((data.flags & SM64.MARIO_TRIPPING) != 0) return MarioPayloads.TRIP;
            if ((data.flags & SM64.MARIO_KICKING) != 0) return MarioPayloads.KICK;
            if ((data.flags & SM64.MARIO_PUNCHING) != 0) return MarioPayloads.PUNCH;
            return -1;
        }
        if ((act & SM64.ACT_FLAG_AIR) != 0 && data.vel[1] < 0) return MarioPayloads.STOMP;  // airborne and falling
        return -1;
    }

    /** Queues knockback for Mario from the position the local player was hurt from. */
    public static void onLocalHurt(DamageSource source) {
        // Explosions knock Mario back harder.
        if (sim == null) return;
        Vec3 from = source.getSourcePosition();
        // Damage without a source position queues no knockback.
        if (from == null) return;
        int strength = source.is(DamageTypeTags.IS_EXPLOSION) ? 4 : 1;
        // Knockback is queued and applied at the next step under the lock.
        pendingHurts.add(new float[] { strength, frame.toSimX(from.x), frame.toSimY(from.y), frame.toSimZ(from.z) });
    }

    public static void forceCollisionRebuild() {
        if (collision != null) collision.dirty = true;
    }

    /** A block changed: rebuild collision only if it lies inside Mario's volume. */
    public static void onBlockChanged(ClientLevel level, BlockPos pos) {
        if (collision != null && level == simLevel && collision.contains(pos)) {
            collision.dirty = true;
        }
    }

    /** Gives Mario a cap for the given number of seconds. */
    public static void giveCap(int capFlag, int seconds) {
        if (sim == null) return;
        LibSM64.LOCK.lock();
        try {
            // seconds becomes 30 Hz frames in a short, which holds up to 1092 seconds (32760
            // frames).
            LibSM64.interactCap(sim.id, capFlag, (short) (seconds * 30), true);
        } finally {
            LibSM64.LOCK.unlock();
        }
    }

    /** Whether Mario currently drives this player's movement. */
    public static boolean drivesPlayer(Object player) {
        return sim != null && player == simPlayer && !puppet && sim.current.valid;
    }

    /** Whether this player is currently Mario. */
    public static boolean isMarioPlayer(Object player) {
        return sim != null && player == simPlayer && sim.current.valid;
    }

    /**
     * Copies Mario's position onto the player. If the player was moved by
     * something else since the last call, Mario is teleported there instead.
     */
    public static void applyToPlayer(LocalPlayer player) {
        Vec3 here = player.position();
        if (lastApplied == null) {
            // First frame driving: adopt wherever the player actually is.
            pendingTeleport = here;
            lastApplied = here;
            return;
        }
        // The tolerance is 0.001 blocks (squared 1e-6). Any larger move not made here counts as
        // external.
        if (here.distanceToSqr(lastApplied) > 1.0e-6) {
            SeldeZo.LOGGER.info("player moved externally from {} to {}: moving Mario", lastApplied, here);
            pendingTeleport = here;
            lastApplied = here;
            return;
        }
        MarioSim.MarioFrameData data = sim.current;
        Vec3 target = new Vec3(frame.toWorldX(data.pos[0]), frame.toWorldY(data.pos[1]), frame.toWorldZ(data.pos[2]));
        Vec3 delta = target.subtract(here);
        player.setDeltaMovement(delta);
        player.setPos(target);
        // Airborne and swimming actions don't count as standing on the ground.
        boolean air = (data.action & SM64.ACT_FLAG_AIR) != 0 || (data.action & SM64.ACT_FLAG_SWIMMING) != 0;
        player.setOnGroundWithMovement(!air, false, delta);
        // Mario's damage is sent from step as SelfDamage units, so the player's fall distance is
        // cleared each time he is driven.
        player.resetFallDistance();
        lastApplied = target;
    }

    public static MarioSim sim() {
        return sim;
    }

    public static MarioFrame frame() {
        return frame;
    }

    public static MarioTexture texture() {
        return texture;
    }

    public static float alpha() {
        return alpha;
    }

    /** Interpolated world position of Mario for this render frame. */
    public static Vec3 renderPos() {
        MarioSim.MarioFrameData cur = sim.current;
        // Before a previous frame exists, Mario is drawn at the current one without blending.
        MarioSim.MarioFrameData prev = sim.previous.valid ? sim.previous : sim.current;
        return new Vec3(frame.toWorldX(Mth.lerp(alpha, prev.pos[0], cur.pos[0])),
            frame.toWorldY(Mth.lerp(alpha, prev.pos[1], cur.pos[1])),
            frame.toWorldZ(Mth.lerp(alpha, prev.pos[2], cur.pos[2])));
    }

}
