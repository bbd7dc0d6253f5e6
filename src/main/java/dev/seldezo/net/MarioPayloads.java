/*
 * Declares three network payloads, each with a type id in the seldezo namespace and a stream
 * codec. Two switch methods map the attack kind number carried by Attack to fixed damage and
 * knockback values.
 */
package dev.seldezo.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Custom payloads and the per-attack-kind damage and knockback tables. */
public final class MarioPayloads {
    private MarioPayloads() {}

    /** Whether the sending player plays as Mario. */
    public record Hello(boolean mario) implements CustomPacketPayload {
        public static final Type<Hello> TYPE = new Type<>(Identifier.fromNamespaceAndPath("seldezo", "hello"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Hello> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL,
                Hello::mario,
                Hello::new);

        @Override
        public Type<Hello> type() {
            return TYPE;
        }
    }

    /** A Mario attack on an entity: target entity id, attack kind and yaw. */
    public record Attack(int entityId, int kind, float yaw) implements CustomPacketPayload {
        public static final Type<Attack> TYPE = new Type<>(Identifier.fromNamespaceAndPath("seldezo", "attack"));
        /**
         * Fields are written in the composite's argument order: entity id and kind as
         * variable-length ints, then yaw as a float. Both sides must use this codec for the bytes
         * to line up.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Attack> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                Attack::entityId,
                ByteBufCodecs.VAR_INT,
                Attack::kind,
                ByteBufCodecs.FLOAT,
                Attack::yaw,
                Attack::new);

        @Override
        public Type<Attack> type() {
            return TYPE;
        }
    }

    /** Damage the sending player deals to itself. */
    public record SelfDamage(float amount) implements CustomPacketPayload {
        public static final Type<SelfDamage> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("seldezo", "self_damage"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SelfDamage> CODEC =
                StreamCodec.composite(ByteBufCodecs.FLOAT, SelfDamage::amount, SelfDamage::new);

        @Override
        public Type<SelfDamage> type() {
            return TYPE;
        }
    }

    /**
     * Attack kind numbers 0 to 6, as sent in Attack.kind; the two tables below switch on them.
     */
    public static final int PUNCH = 0, KICK = 1, STOMP = 2, GROUND_POUND = 3, SLIDE_KICK = 4, DIVE = 5, TRIP = 6;

    /** Damage dealt per attack kind. */
    public static float damageFor(int kind) {
        return switch (kind) {
            case PUNCH -> 4;
            case KICK -> 5;
            case GROUND_POUND -> 8;
            case SLIDE_KICK -> 5;
            case DIVE -> 4;
            case STOMP -> 5;
            // TRIP has no case of its own, so it and any kind outside 0 to 5 deal 3.
            default -> 3; // trip
        };
    }

    /** Knockback strength per attack kind. */
    public static double knockbackFor(int kind) {
        // GROUND_POUND pushes hardest at 0.9 and STOMP least at 0.2; TRIP and any unknown kind get
        // the default 0.6.
        return switch (kind) {
            case SLIDE_KICK -> 0.8;
            case KICK -> 0.8;
            case PUNCH -> 0.6;
            case DIVE -> 0.6;
            case GROUND_POUND -> 0.9;
            case STOMP -> 0.2;
            default -> 0.6;
        };
    }

}
