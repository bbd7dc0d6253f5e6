package dev.seldezo;

import dev.seldezo.net.MarioPayloads;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Point d'entrée du mod, commun au client et au serveur : enregistrement des paquets,
 * de leurs récepteurs et du délai de grâce appliqué à chaque tick.
 */
public class SeldeZo implements ModInitializer {
    public static final String MOD_ID = "seldezo";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Portée d'attaque acceptée côté serveur. */
    private static final double MAX_ATTACK_DISTANCE = 4.0;

    @Override
    public void onInitialize() {
        PayloadTypeRegistry.serverboundPlay().register(MarioPayloads.Hello.TYPE, MarioPayloads.Hello.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MarioPayloads.Attack.TYPE, MarioPayloads.Attack.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MarioPayloads.SelfDamage.TYPE, MarioPayloads.SelfDamage.CODEC);

        // Chaque client annonce son état Mario ; le serveur l'enregistre et recalcule les dimensions.
        ServerPlayNetworking.registerGlobalReceiver(MarioPayloads.Hello.TYPE, (payload, ctx) -> {
            var player = ctx.player();
            ((MarioPlayer) player).seldezo$setMario(payload.mario());
            player.refreshDimensions();
            LOGGER.info("{} is {}", player.getName().getString(), payload.mario() ? "Mario" : "no longer Mario");
        });

        // Une attaque est vérifiée avant d'être appliquée : état, portée, cible vivante.
        ServerPlayNetworking.registerGlobalReceiver(MarioPayloads.Attack.TYPE, (payload, ctx) -> {
            var player = ctx.player();
            if (!MarioPlayer.isMario(player) || player.isSpectator() || !player.isAlive()) return;

            ServerLevel level = player.level();
            Entity target = level.getEntity(payload.entityId());
            if (target == null || target == player || !target.isAlive() || !target.isAttackable()) return;
            if (target.distanceTo(player) > MAX_ATTACK_DISTANCE) return;

            var source = player.damageSources().playerAttack(player);
            float damage = MarioPayloads.damageFor(payload.kind());
            boolean hurt = target.hurtServer(level, source, damage);
            LOGGER.info("Mario attack kind {} on {}: {} damage, hurt={}",
                    payload.kind(), target.getName().getString(), damage, hurt);
            // On ne pousse que s'il y a eu vrai impact.
            if (hurt && target instanceof LivingEntity living) {
                float rad = payload.yaw() * Mth.DEG_TO_RAD;
                living.knockback(MarioPayloads.knockbackFor(payload.kind()),
                        Mth.sin(rad), -Mth.cos(rad), source, damage);
                player.setLastHurtMob(target);
            }
        });

        // Les dégâts de chute que le modèle s'inflige sont appliqués au joueur, plafonnés à 20.
        // Créatif et spectateur n'encaissent pas.
        ServerPlayNetworking.registerGlobalReceiver(MarioPayloads.SelfDamage.TYPE, (payload, ctx) -> {
            var player = ctx.player();
            if (!MarioPlayer.isMario(player) || player.isCreative() || player.isSpectator()) return;
            float damage = Math.min(payload.amount(), 20.0f);
            if (damage > 0.0f) {
                player.hurtServer(player.level(), player.damageSources().fall(), damage);
            }
        });

        // Chaque tick, chaque Mario reçoit un délai de grâce après impulsion de 2 ticks.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (var player : server.getPlayerList().getPlayers()) {
                if (MarioPlayer.isMario(player)) {
                    player.applyPostImpulseGraceTime(2);
                }
            }
        });

    }
}
