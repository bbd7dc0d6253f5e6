/*
 * Runs a game with its singleplayer server and drives the server's Mario rules through serverbound
 * payloads. Hello switches the player in and out of Mario, Attack hurts and pushes a target in
 * reach, SelfDamage costs health, and each tick grants impulse grace. All tests share one player,
 * so before each one it is reset to survival, full health and Mario.
 */
package dev.seldezo;

import static org.junit.jupiter.api.Assertions.*;

import dev.seldezo.net.MarioPayloads;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerRulesTest {
    static Minecraft mc;
    static MinecraftServer server;
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        mc = TestGame.start("server", true);
        TestGame.play(mc);
        server = mc.getSingleplayerServer();
        player = server.player;
    }

    @BeforeEach
    void survivalMarioAtFullHealth() {
        server.runCommand("gamemode survival");
        // Instant health at amplifier 10 restores health taken by earlier tests.
        server.runCommand("effect give @s instant_health 1 10");
        ClientPlayNetworking.send(new MarioPayloads.Hello(true));
    }

    static LivingEntity zombie(double x, double z) {
        server.runCommand("summon zombie " + x + " 101 " + z);
        // The new zombie is read back as the level's last entity, so this relies on summon
        // appending it.
        return (LivingEntity) server.level.entities.getLast();
    }

    static void attack(LivingEntity target) {
        ClientPlayNetworking.send(new MarioPayloads.Attack(target.getId(), MarioPayloads.KICK, 0));
    }

    @Test
    void helloMakesTheServerPlayerMarioAndBack() {
        assertTrue(MarioPlayer.isMario(player));
        assertEquals(MarioPlayer.MARIO_DIMENSIONS, player.dimensions());
        ClientPlayNetworking.send(new MarioPayloads.Hello(false));
        assertFalse(MarioPlayer.isMario(player));
        // 1.8 is the vanilla player height, so Hello(false) restores the normal dimensions.
        assertEquals(1.8f, player.dimensions().height());
    }

    @Test
    void attackHurtsAndKnocksBackATargetInReach() {
        LivingEntity target = zombie(player.getX(), player.getZ() + 2);
        attack(target);
        assertEquals(20 - MarioPayloads.damageFor(MarioPayloads.KICK), target.getHealth());
        assertTrue(target.getDeltaMovement().z > 0, "pushed along yaw 0, toward +z");
        assertSame(target, player.lastHurtMob);
    }

    @Test
    void attackRefused() {
        // Refused here: a target 4.5 blocks away, the attacker itself, an unknown entity id, a
        // spectator attacker and a player who is not Mario.
        LivingEntity far = zombie(player.getX(), player.getZ() + 4.5);
        LivingEntity near = zombie(player.getX() + 1, player.getZ());
        attack(far);
        ClientPlayNetworking.send(new MarioPayloads.Attack(player.getId(), MarioPayloads.KICK, 0));
        ClientPlayNetworking.send(new MarioPayloads.Attack(123456, MarioPayloads.KICK, 0));
        assertEquals(20, far.getHealth());
        assertEquals(20, player.getHealth());
        server.runCommand("gamemode spectator");
        attack(near);
        server.runCommand("gamemode survival");
        ClientPlayNetworking.send(new MarioPayloads.Hello(false));
        attack(near);
        assertEquals(20, near.getHealth());
        ClientPlayNetworking.send(new MarioPayloads.Hello(true));
        server.runCommand("kill @e[type=zombie]");
        // The kill already left near at 0 health; this attack must leave it there.
        attack(near);
        assertEquals(0, near.getHealth());
    }

    @Test
    void selfDamageCappedAtTwentyInSurvivalOnly() {
        ClientPlayNetworking.send(new MarioPayloads.SelfDamage(3));
        // SelfDamage(3) costs exactly 3 of 20 points. Zero, creative mode and a non-Mario player
        // change nothing.
        assertEquals(17, player.getHealth());
        ClientPlayNetworking.send(new MarioPayloads.SelfDamage(0));
        assertEquals(17, player.getHealth());
        server.runCommand("gamemode creative");
        ClientPlayNetworking.send(new MarioPayloads.SelfDamage(5));
        assertEquals(17, player.getHealth());
        server.runCommand("gamemode survival");
        ClientPlayNetworking.send(new MarioPayloads.Hello(false));
        ClientPlayNetworking.send(new MarioPayloads.SelfDamage(5));
        assertEquals(17, player.getHealth());
        ClientPlayNetworking.send(new MarioPayloads.Hello(true));
        ClientPlayNetworking.send(new MarioPayloads.SelfDamage(50));
        // A request for 50 is capped, so lastHurt records 20.
        assertEquals(20, player.lastHurt);
    }

    @Test
    void marioGetsImpulseGraceEachServerTick() {
        server.tick();
        // One tick as Mario sets the grace to 2; two ticks after Hello(false) leave it at 0.
        assertEquals(2, player.impulseGraceTime);
        ClientPlayNetworking.send(new MarioPayloads.Hello(false));
        server.tick();
        server.tick();
        assertEquals(0, player.impulseGraceTime);
    }
}
