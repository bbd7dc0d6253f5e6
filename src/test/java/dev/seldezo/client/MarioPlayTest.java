/*
 * Plays one game as Mario through ten ordered tests that share its state. Before each test the
 * player is teleported to spawn facing south and given 300 ms; hold presses a key for a time and
 * returns the player's displacement. The tests cover key movement, teleport, riding and flying,
 * attacks, knockback, the camera, rendering, collision rebuilds and unmodded servers.
 */
package dev.seldezo.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.seldezo.MarioPlayer;
import dev.seldezo.TestGame;
import dev.seldezo.client.render.MarioSkin;
import dev.seldezo.client.sm64.SM64;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MarioPlayTest {
    static Minecraft mc;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        mc = TestGame.start("play", true);
        TestGame.play(mc);
        server = mc.getSingleplayerServer();
    }

    @BeforeEach
    void backAtSpawnFacingSouth() {
        // Yaw 0 faces south, toward +z, so forward movement shows as +z.
        mc.handleLine("/tp @s 0.5 101 0.5 0 0");
        mc.runFor(300);
    }

    static Vec3 hold(String key, long millis) {
        Vec3 from = mc.player.position();
        mc.handleLine("+" + key);
        mc.runFor(millis);
        mc.handleLine("-" + key);
        return mc.player.position().subtract(from);
    }

    /** Records what is submitted: the parts with their textures, and the vertices' x and z. */
    static final class Recorder implements SubmitNodeCollector, VertexConsumer {
        final List<String> parts = new ArrayList<>();
        final List<float[]> vertices = new ArrayList<>();

        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            renderer.render(poseStack.last(), this);
        }
        public void submitModelPart(String part, PoseStack poseStack, RenderType renderType, int light, int overlay) {
            parts.add(part + " " + renderType.texture());
        }
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { vertices.add(new float[] {x, z}); return this; }
        public VertexConsumer setColor(int argb) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setOverlay(int overlay) { return this; }
        public VertexConsumer setLight(int light) { return this; }
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
    }

    @Test
    @Order(1)
    void marioMovesThePlayerFromTheKeysRelativeToTheCamera() {
        assertEquals(CameraType.THIRD_PERSON_BACK, mc.options.getCameraType());
        assertTrue(MarioClient.drivesPlayer(mc.player));
        Vec3 forward = hold("forward", 700);
        // Facing south, forward must move more than a block along +z in 700 ms with under 0.3
        // drift; left must then move along +x.
        assertTrue(forward.z > 1 && Math.abs(forward.x) < 0.3, forward.toString());
        mc.runFor(500);
        Vec3 left = hold("left", 700);
        assertTrue(left.x > 1 && Math.abs(left.z) < 0.3, left.toString());
        mc.handleLine("+jump");
        // The jump must lift the player above 101.5 within the ten seconds runUntil allows.
        assertTrue(TestGame.runUntil(mc, () -> mc.player.getY() > 101.5));
        mc.handleLine("-jump");
    }

    @Test
    @Order(2)
    void aTeleportMovesMarioWithThePlayer() {
        mc.handleLine("/tp @s 6.5 101 -4.5");
        mc.runFor(300);
        // A squared distance under 0.01 means Mario's render position lands within 0.1 blocks of
        // the target.
        assertTrue(MarioClient.renderPos().distanceToSqr(new Vec3(6.5, 101, -4.5)) < 0.01, MarioClient.renderPos().toString());
    }

    @Test
    @Order(3)
    void ridingAndFlyingMakeMarioFollowThePlayer() {
        mc.handleLine("/summon oak_boat 0.5 101 3");
        mc.handleLine("/ride @s mount @e[type=oak_boat]");
        mc.runFor(300);
        // While mounted, Mario stops driving the player and plays the shell riding animation.
        assertFalse(MarioClient.drivesPlayer(mc.player));
        assertEquals(SM64.MARIO_ANIM_RIDING_SHELL, MarioClient.sim().current.animId);
        mc.handleLine("/ride @s dismount");
        mc.handleLine("/gamemode creative");
        mc.runFor(300);
        assertTrue(MarioClient.drivesPlayer(mc.player));
        // Two short jump presses 100 ms apart start creative flight, shown by Mario's wing cap
        // flying animation.
        hold("jump", 100);
        mc.runFor(100);
        hold("jump", 100);
        assertTrue(mc.player.getAbilities().flying);
        mc.runFor(200);
        assertEquals(SM64.MARIO_ANIM_WING_CAP_FLY, MarioClient.sim().current.animId);
        mc.player.getAbilities().flying = false;
        mc.handleLine("/gamemode survival");
        mc.handleLine("/item replace entity @s armor.chest with elytra");
        mc.handleLine("/tp @s 0.5 115 0.5 0 0");
        mc.runFor(400);
        hold("jump", 100);
        assertTrue(mc.player.isFallFlying());
    }

    @Test
    @Order(4)
    void punchesReachTheServerAndHurtTheMob() {
        mc.handleLine("/summon zombie 0.5 101 2");
        // The zombie stands 1.5 blocks ahead of Mario, along +z.
        LivingEntity zombie = (LivingEntity) server.level.entities.getLast();
        hold("attack", 600);
        assertTrue(zombie.getHealth() < 20);
    }

    @Test
    @Order(5)
    void hurtFromAPositionKnocksMarioAwayHarderForExplosions() {
        double[] moved = new double[2];
        String[] types = {"mob", "explosion"};
        for (int i = 0; i < 2; i++) {
            backAtSpawnFacingSouth();
            // The damage source is one block north of Mario, so knockback pushes him toward +z;
            // moved records his z gain, which must be larger for the explosion.
            server.player.hurtServer(server.level, new DamageSource(types[i], null, new Vec3(0.5, 101, -0.5)), 1);
            mc.runFor(400);
            moved[i] = mc.player.getZ() - 0.5;
        }
        assertTrue(moved[0] > 0.1 && moved[1] > moved[0], moved[0] + " " + moved[1]);
    }

    @Test
    @Order(6)
    void theCameraSitsAtMariosEyes() {
        mc.runFor(100);
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        Vec3 mario = MarioClient.renderPos();
        assertEquals(mario.y + MarioPlayer.MARIO_DIMENSIONS.eyeHeight(), camera.y, 1e-6);
        assertEquals(0, camera.subtract(mario).x, 1e-6);
    }

    @Test
    @Order(7)
    void marioMeshReplacesThePlayerModelAndTurnsToTheBodyYawInTheInventory() {
        mc.handleLine("/item replace entity @s weapon.mainhand with diamond_sword");
        mc.runFor(100);
        AvatarRenderState state = new AvatarRenderState();
        Recorder world = new Recorder(), gui = new Recorder();
        mc.avatarRenderer.extractRenderState(mc.player, state, 1);
        // The same state goes to the world recorder, and the inventory call records into gui while
        // extractingForGui is set.
        mc.avatarRenderer.submit(state, new PoseStack(), world);
        InventoryScreen.renderEntityInInventoryFollowsMouse(gui, 0, 0, mc.player);
        assertEquals(List.of("item minecraft:item/diamond_sword"), world.parts);
        assertEquals(List.of(), gui.parts);
        assertEquals(4 * MarioClient.sim().current.triangles, world.vertices.size());
        // phi is -faceAngle - pi: radians to degrees, negated, minus 180, back to radians. Each
        // GUI vertex must be the world one rotated by phi; for faceAngle 0, phi is -pi, so GUI x
        // and z are the world x and z negated.
        double phi = Math.toRadians(-MarioClient.sim().current.faceAngle * 180 / Math.PI - 180);
        for (int i = 0; i < world.vertices.size(); i++) {
            float[] w = world.vertices.get(i), g = gui.vertices.get(i);
            assertEquals(w[0] * Math.cos(phi) + w[1] * Math.sin(phi), g[0], 1e-4);
            assertEquals(-w[0] * Math.sin(phi) + w[1] * Math.cos(phi), g[1], 1e-4);
        }
    }

    @Test
    @Order(8)
    void theFirstPersonArmHasTheMarioSkinAndNoSleeve() {
        Recorder hand = new Recorder();
        mc.avatarRenderer.renderRightHand(new PoseStack(), hand, 0, AvatarRenderer.DEFAULT_SKIN, true);
        // The right arm is submitted once, with the Mario skin in place of the default skin, and
        // no sleeve part.
        assertEquals(List.of("right_arm " + MarioSkin.ID), hand.parts);
    }

    @Test
    @Order(9)
    void aBlockChangedInsideMariosVolumeRebuildsHisCollision() throws Exception {
        Path inside = Files.createTempFile("inside", ".bin");
        // A rebuild writes the surfaces to dumpNext and clears it. Stone at 60,101,60, outside
        // Mario's volume, leaves it set; stone at 3,101,3, inside, triggers the rebuild that
        // writes the file.
        WorldCollision.dumpNext = inside;
        mc.handleLine("/fill 60 101 60 60 101 60 stone");
        mc.runFor(200);
        assertSame(inside, WorldCollision.dumpNext);
        mc.handleLine("/fill 3 101 3 3 101 3 stone");
        mc.runFor(200);
        assertNull(WorldCollision.dumpNext);
        assertTrue(Files.size(inside) > 0);
    }

    @Test
    @Order(10)
    void noMarioOnAServerWithoutTheMod() {
        // An unmodded server despawns Mario within 100 ms, and he returns once the flag is
        // restored.
        server.modded = false;
        mc.runFor(100);
        assertNull(MarioClient.sim());
        server.modded = true;
        assertTrue(TestGame.runUntil(mc, () -> MarioClient.sim() != null));
    }
}
