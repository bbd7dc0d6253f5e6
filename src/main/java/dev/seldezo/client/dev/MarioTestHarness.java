/*
 * Runs a scripted client session for testing Mario: register picks one scenario, whose builder
 * fills a static list of tick-stamped steps, and then hooks an end-of-tick handler. That handler
 * opens or creates a creative world from the title screen. It waits until the sim exists and the
 * player has spent over 100 ticks in the world, then runs each step whose tick has been reached,
 * counted from that start. Steps send commands, press and release key mappings, switch the camera
 * and grab screenshots, and each scenario's last step stops the client. All state is static and
 * shared between the builders and the handler.
 */
package dev.seldezo.client.dev;

import dev.seldezo.SeldeZo;
import dev.seldezo.client.MarioClient;
import dev.seldezo.client.MarioFrame;
import dev.seldezo.client.WorldCollision;
import dev.seldezo.client.sm64.MarioSim;
import dev.seldezo.client.sm64.SM64;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Dev harness that opens a test world, builds an arena and drives Mario through a scripted
 * scenario, taking screenshots into the game directory.
 *
 * <p>Only active when the {@code seldezo.test} system property is set; its value picks the
 * scenario ({@code features}, {@code punch}, {@code ride}, anything else runs the moves tour).
 */
public final class MarioTestHarness {

    private static final String WORLD = "MarioTest";

    /**
     * A step's tick is an offset from the scene start, not from joining the world.
     */
    private record Step(int tick, Consumer<Minecraft> action) {}

    /**
     * Filled by a builder before the handler is registered and sorted once in register. It is
     * consumed in order through stepIndex, and steps are never removed.
     */
    private static final List<Step> steps = new ArrayList<>();
    /**
     * Stays true after the first request, so a title screen that shows again, such as the one the
     * openWorld fallback sets, never triggers a second attempt.
     */
    private static boolean worldRequested;
    /**
     * Starts at -1, so the first in-world tick makes it 0 and logs state at once, since 0 % 5 ==
     * 0.
     */
    private static int ticksInWorld = -1;
    /**
     * -1 means the scene has not begun. Once set, it holds the ticksInWorld value that step ticks
     * are measured from.
     */
    private static int startTick = -1;
    private static int stepIndex;

    private MarioTestHarness() {}

    public static void register() {
        String scenario = System.getProperty("seldezo.test");
        // Without the property nothing is built or registered, and the harness has no effect.
        if (scenario == null) return;
        SeldeZo.LOGGER.info("[test] scenario {}", scenario);
        if (scenario.equals("features")) buildFeatures();
        else if (scenario.equals("punch")) buildPunch();
        else if (scenario.equals("ride")) buildRide();
        else buildMoves();
        // Sorting is needed because builders add steps out of order: hold adds its release right
        // after its press, and shots are often added after later taps. List.sort is stable, so
        // equal ticks keep insertion order. For example, tap(48) releases SPACE at 50 before
        // shot(50, "f02_swim") runs.
        steps.sort(Comparator.comparingInt(Step::tick));
        ClientTickEvents.END_CLIENT_TICK.register(MarioTestHarness::tick);
    }

    private static void tick(Minecraft mc) {
        if (mc.level == null) {
            if (!worldRequested && mc.gui.screen() instanceof TitleScreen) {
                worldRequested = true;
                openOrCreateWorld(mc);
            }
            return;
        }
        // Counts only ticks where a level is loaded; title-screen and loading ticks return above.
        ticksInWorld++;
        if (ticksInWorld % 5 == 0) logState(mc);
        if (startTick < 0) {
            // While waiting, a dead player is respawned at most once every 20 ticks, and the start
            // check is skipped on that tick.
            if (mc.player != null && mc.player.isDeadOrDying() && ticksInWorld % 20 == 0) {
                mc.player.respawn();
                return;
            }
            // Start the scene once the sim exists and the player has been in the world a while.
            if (MarioClient.sim() != null && ticksInWorld > 100 && !mc.player.isDeadOrDying()) {
                startTick = ticksInWorld;
                MarioFrame f = MarioClient.frame();
                SeldeZo.LOGGER.info("[test] scene starts; origin=({}, {}, {}); dumping surfaces",
                        f.ox, f.oy, f.oz);
                // The dump path is assigned before the rebuild is forced, so it is already set
                // when that rebuild runs.
                WorldCollision.dumpNext = mc.gameDirectory.toPath()
                        .resolve("mario_surfaces.bin");
                MarioClient.forceCollisionRebuild();
            }
            return;
        }
        // The tick that set startTick returned early, so t is first 1. With startTick = 101, the
        // next tick has ticksInWorld = 102 and t = 1, which runs every step at tick 0 and 1
        // together.
        int t = ticksInWorld - startTick;
        // Runs every step that is due, so several steps can fire in one tick and none is skipped.
        // After the last step the handler only keeps counting and logging.
        while (stepIndex < steps.size() && steps.get(stepIndex).tick <= t) {
            steps.get(stepIndex++).action.accept(mc);
        }
    }

    @SuppressWarnings("deprecation")
    private static void openOrCreateWorld(Minecraft mc) {
        try {
            if (mc.getLevelSource().levelExists(WORLD)) {
                // If opening fails, the callback shows a TitleScreen, but worldRequested is
                // already true, so no retry follows.
                mc.createWorldOpenFlows().openWorld(WORLD, () -> mc.gui.setScreen(new TitleScreen()));
            } else {
                // The world is created in creative. Builders that need damage, such as fall, lava
                // and death in buildFeatures, switch to survival through commands.
                LevelSettings settings = new LevelSettings(
                        WORLD,
                        GameType.CREATIVE,
                        LevelSettings.DifficultySettings.DEFAULT,
                        true,
                        WorldDataConfiguration.DEFAULT);
                mc.createWorldOpenFlows().createFreshLevel(
                        WORLD, settings, SelectWorldScreen.TEST_OPTIONS,
                        WorldPresets::createNormalWorldDimensions, new TitleScreen());
            }
        } catch (Exception e) {
            // Only logged. Without a level the handler keeps waiting, and the scene never starts.
            SeldeZo.LOGGER.error("[test] could not open the test world", e);
        }
    }

    /**
     * Logs nothing while the sim or the player is absent. The action is printed in hex, and
     * positions go through fmt.
     */
    private static void logState(Minecraft mc) {
        MarioSim sim = MarioClient.sim();
        if (sim == null || mc.player == null) return;
        var f = sim.current;
        SeldeZo.LOGGER.info(
                "[test] t={} action={} anim={} sim=({}, {}, {}) fwd={} vy={} player=({}, {}, {}) ground={} hp={} tris={}",
                ticksInWorld, Integer.toHexString(f.action), f.animId,
                fmt(f.pos[0]), fmt(f.pos[1]), fmt(f.pos[2]),
                fmt(f.forwardVelocity), fmt(f.vel[1]),
                fmt(mc.player.getX()), fmt(mc.player.getY()), fmt(mc.player.getZ()),
                mc.player.onGround(), f.health, f.triangles);
    }

    /**
     * Locale.ROOT keeps a '.' decimal separator whatever the system locale, so 1.005 logs as
     * "1.00" or "1.01" and never with a comma.
     */
    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private static void at(int tick, Consumer<Minecraft> action) {
        steps.add(new Step(tick, action));
    }

    /**
     * Both steps look up the mapping through the live Minecraft when they run. hold(30, 75, W)
     * presses forward at tick 30 and releases it at 75.
     */
    private static void hold(int from, int to, Function<Minecraft, KeyMapping> key) {
        at(from, mc -> key.apply(mc).setDown(true));
        at(to, mc -> key.apply(mc).setDown(false));
    }

    /**
     * Kept as functions because mc.options is only reached inside a running step, where the
     * Minecraft instance is at hand.
     */
    private static final Function<Minecraft, KeyMapping> W = mc -> mc.options.keyUp;
    private static final Function<Minecraft, KeyMapping> SPACE = mc -> mc.options.keyJump;
    private static final Function<Minecraft, KeyMapping> SHIFT = mc -> mc.options.keyShift;
    private static final Function<Minecraft, KeyMapping> ATTACK = mc -> mc.options.keyAttack;

    /** Presses {@code key} for two ticks. */
    private static void tap(int tick, Function<Minecraft, KeyMapping> key) {
        // tap(40, SPACE) presses at tick 40 and releases at 42.
        hold(tick, tick + 2, key);
    }

    private static void cmd(Minecraft mc, String command) {
        // Every command string passed here has no leading slash.
        mc.player.connection.sendCommand(command);
    }

    private static void shot(int tick, String name) {
        at(tick, mc -> {
            SeldeZo.LOGGER.info("[test] screenshot {}", name);
            // Writes mario_<name>.png into the game directory from the main render target. The
            // status message callback discards its text.
            Screenshot.grab(mc.gameDirectory, "mario_" + name + ".png",
                    mc.gameRenderer.mainRenderTarget(), 1, msg -> {});
        });
    }

    /** Clear weather, survival on normal difficulty, a test arena and no mobs. */
    private static void buildArena(Minecraft mc) {
        cmd(mc, "time set day");
        cmd(mc, "weather clear");
        // Survival is needed for fall, lava and mob damage to apply; the world itself is creative.
        cmd(mc, "gamemode survival");
        cmd(mc, "difficulty normal");
        // The floor is filled first, so the lake and lava fills at y=150 below replace parts of
        // it.
        cmd(mc, "fill -16 150 -16 16 150 16 stone");   // floor
        cmd(mc, "fill -16 151 -16 16 160 16 air");     // headroom
        cmd(mc, "fill 8 151 -8 8 156 8 bricks");      // a brick wall
        // The stone at 148 and 149 under the water and lava closes the pools from below, since the
        // arena floor is only one block thick at 150.
        cmd(mc, "fill -12 148 -6 -6 148 0 stone");    // lake floor
        cmd(mc, "fill -12 149 -6 -6 150 0 water");    // lake
        cmd(mc, "fill -5 150 4 -3 150 12 blue_ice");   // an ice field
        cmd(mc, "fill 10 149 -14 14 149 -10 stone");    // lava pool
        cmd(mc, "fill 10 150 -14 14 150 -10 lava");
        // Clears entities left in the world by earlier runs, such as the summoned zombie, husk or
        // boat.
        cmd(mc, "kill @e[type=!player]");
    }

    /**
     * One run through the feature set: swimming, ice, stomping, combat, fall damage, lava,
     * the Wing Cap and death.
     */
    private static void buildFeatures() {
        at(0, mc -> {
            buildArena(mc);
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        });
        // Teleport arguments are x y z yaw pitch; a yaw of -90 faces +X.
        at(10, mc -> cmd(mc, "tp @s -9 152 -3 -90 30"));      // by the lake
        shot(30, "f01_water");
        hold(35, 70, W);                                       // swim across
        tap(40, SPACE);
        tap(48, SPACE);                                        // swim up
        tap(56, SPACE);
        shot(50, "f02_swim");
        at(80, mc -> cmd(mc, "tp @s -4 151 4.5 0 20"));       // on the ice field
        hold(85, 100, W);                                      // slide
        shot(104, "f03_ice");
        // NoAI keeps the zombie still under Mario, and PersistenceRequired stops it from
        // despawning.
        at(120, mc -> {                                        // a zombie and Mario above it
            cmd(mc, "summon zombie 3 151 3 {NoAI:1b,PersistenceRequired:1b}");
            cmd(mc, "tp @s 3 155 3 0 40");
        });
        shot(127, "f04_stomp");
        at(140, mc -> cmd(mc, "tp @s 3 151 1.4 0 20"));       // back to the ground, facing it
        // The attack is held for 30 ticks, with the screenshot at 150 taken mid-mash.
        hold(145, 175, ATTACK);                                // mash it
        shot(150, "f05_punch");
        at(180, mc -> cmd(mc, "kill @e[type=zombie]"));
        at(190, mc -> cmd(mc, "tp @s -2 170 -10 0 30"));      // high above the floor
        shot(222, "f06_fall");
        at(240, mc -> cmd(mc, "tp @s 12 153 -12 0 40"));      // above the lava
        shot(250, "f07_lava");
        shot(262, "f08_lava");
        // Heals and extinguishes the player after the lava shots, before moving them back to the
        // floor centre.
        at(290, mc -> {                                        // heal and give a Wing Cap
            cmd(mc, "effect give @s instant_health 1 10");
            cmd(mc, "extinguish @s");
            cmd(mc, "tp @s 0 151 0 0 20");
            MarioClient.giveCap(SM64.MARIO_WING_CAP, 30);
        });
        shot(300, "f09_wingcap");
        // Kill Mario.
        at(320, mc -> cmd(mc, "kill @s"));
        shot(335, "f10_death");
        at(345, mc -> {
            SeldeZo.LOGGER.info("[test] scene done");
            mc.stop();
        });
    }

    /** Rides: a boat, then creative flight and elytra. */
    private static void buildRide() {
        at(0, mc -> {
            buildArena(mc);
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        });
        at(10, mc -> {
            cmd(mc, "tp @s 0.5 151 0.5 30 25");
            cmd(mc, "summon oak_boat 0.5 151 2.5");
        });
        // Mounts the boat summoned two blocks away at tick 10.
        at(20, mc -> cmd(mc, "ride @s mount @e[type=oak_boat,limit=1,sort=nearest]"));
        shot(35, "r01_boat");
        at(45, mc -> cmd(mc, "ride @s dismount"));
        at(50, mc -> cmd(mc, "kill @e[type=oak_boat]"));
        at(60, mc -> {                                         // free flight in creative
            cmd(mc, "gamemode creative");
            cmd(mc, "tp @s 0.5 154 0.5 30 25");
        });
        at(66, mc -> {                                         // start flying
            // The abilities flag is changed on the client and then pushed through
            // onUpdateAbilities.
            mc.player.getAbilities().flying = true;
            mc.player.onUpdateAbilities();
        });
        hold(70, 85, W);
        shot(80, "r02_fly");
        at(95, mc -> {                                         // elytra from high up
            // Flight is turned off before the switch back to survival and the elytra teleport to
            // y=180.
            mc.player.getAbilities().flying = false;
            mc.player.onUpdateAbilities();
            cmd(mc, "gamemode survival");
            cmd(mc, "item replace entity @s armor.chest with elytra");
            cmd(mc, "tp @s 0.5 180 -12 0 10");
        });
        // Jump is pressed 17 ticks after the teleport, while falling, to open the elytra.
        tap(112, SPACE);                                       // open the elytra
        shot(122, "r03_elytra");
        at(150, mc -> {
            SeldeZo.LOGGER.info("[test] scene done");
            mc.stop();
        });
    }

    /** Punches on a husk. */
    private static void buildPunch() {
        at(0, mc -> {
            buildArena(mc);
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        });
        at(10, mc -> {
            cmd(mc, "summon husk 3.5 151 3 {NoAI:1b,PersistenceRequired:1b}");
            // Empties the main hand so the punches are bare-handed.
            cmd(mc, "item replace entity @s weapon.mainhand with air");
            cmd(mc, "tp @s 3.5 151 1.4 0 20");
        });
        hold(25, 60, ATTACK);                                  // hold attack
        shot(30, "p01_punch");
        shot(40, "p02_punch");
        at(70, mc -> {
            SeldeZo.LOGGER.info("[test] scene done");
            mc.stop();
        });
    }

    /** The moveset tour. */
    private static void buildMoves() {
        at(0, mc -> {
            cmd(mc, "time set day");
            cmd(mc, "weather clear");
            cmd(mc, "fill -16 150 -16 16 150 16 stone");
            cmd(mc, "fill -16 151 -16 16 160 16 air");
            // The slab, stairs, platform and ledge climb south from z=6 in half-block and
            // one-block rises.
            cmd(mc, "fill -2 151 6 2 151 6 oak_slab");            // step 1 (0.5)
            cmd(mc, "fill -2 151 8 2 151 8 oak_stairs[facing=south]"); // step 2 (1.0)
            cmd(mc, "fill -2 151 9 2 151 11 oak_planks");         // a platform
            cmd(mc, "fill -2 152 13 2 152 14 oak_planks");        // a raised ledge
            cmd(mc, "fill -2 151 12 2 151 14 oak_planks");        // planks under the ledge
            cmd(mc, "fill 8 151 -8 8 156 8 bricks");             // a brick wall
            cmd(mc, "fill -12 150 -6 -6 150 0 water");            // a lake
            cmd(mc, "fill -12 149 -6 -6 149 0 water");
            cmd(mc, "fill -12 148 -6 -6 148 0 stone");
            cmd(mc, "fill -5 150 4 -3 150 8 ice");                // an ice field
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        });
        at(10, mc -> cmd(mc, "tp @s 0.5 151 0.5 0 15"));
        shot(25, "01_spawn");
        // Forward stays held through the tap at 62, giving a running jump.
        hold(30, 75, W);
        shot(45, "02_running");
        tap(62, SPACE);
        shot(97, "03_jump");
        at(110, mc -> cmd(mc, "tp @s 0.5 151 0.5 -90 15"));   // face east
        // After facing east, forward is held for 80 ticks while jumps are tapped every 15 ticks.
        hold(120, 200, W);
        tap(130, SPACE); // chained jumps
        tap(145, SPACE);
        tap(160, SPACE);
        shot(165, "04_chain");
        shot(172, "05_chain");
        hold(220, 232, SHIFT);                                // crouch
        // Jump lands at 228 while SHIFT has been down since 220, so it is pressed from a crouch.
        tap(228, SPACE);                                      // crouch-into-jump: backflip
        shot(236, "06_backflip");
        // A running start, then crouch and jump: long jump.
        hold(260, 290, W);
        // SHIFT goes down at 278 and jump at 279 while forward is still held from 260, a crouch
        // during a run.
        hold(278, 286, SHIFT);
        tap(279, SPACE);
        shot(284, "07_longjump");
        // The jump at 320 gives SHIFT at 328 an airborne state to act on.
        tap(320, SPACE);                                      // airborne
        tap(328, SHIFT);                                      // crouch-in-jump: ground pound
        shot(334, "08_groundpound");
        // Punching.
        hold(360, 390, ATTACK);                               // hold attack
        shot(364, "09_punch");
        shot(374, "10_punch");
        // Camera views.
        at(400, mc -> mc.options.setCameraType(CameraType.FIRST_PERSON));
        shot(410, "11_firstperson");
        at(415, mc -> mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT));
        shot(425, "12_front");
        // Hold a sword, then open the inventory.
        at(430, mc -> {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            cmd(mc, "gamemode survival");
            cmd(mc, "item replace entity @s weapon.mainhand with diamond_sword");
        });
        shot(433, "12b_sword");
        at(435, mc -> mc.gui.setScreen(new InventoryScreen(mc.player)));
        shot(445, "13_inventory");
        at(450, mc -> mc.gui.setScreen(null));
        at(470, mc -> {
            SeldeZo.LOGGER.info("[test] scene done");
            mc.stop();
        });
    }
}
