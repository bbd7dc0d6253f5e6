/*
 * Round-trips each MarioPayloads record through its codec: decode must give an equal value and
 * leave no bytes unread. It also pins damageFor and knockbackFor for every attack kind. The
 * unlisted kinds 7 and -1 get the same 3 damage and 0.6 knockback as TRIP.
 */
package dev.seldezo.net;

import static org.junit.jupiter.api.Assertions.*;

import dev.seldezo.net.MarioPayloads.*;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class MarioPayloadsTest {
    /**
     * Zero readable bytes after decode shows that the decoder consumed exactly what encode wrote.
     */
    static <T> void roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        assertEquals(value, codec.decode(buf));
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void payloadsSurviveTheirCodecs() {
        roundTrip(Hello.CODEC, new Hello(true));
        roundTrip(Hello.CODEC, new Hello(false));
        // A six-digit id and a negative fractional angle test values beyond small positive ones.
        roundTrip(Attack.CODEC, new Attack(300_000, MarioPayloads.DIVE, -45.5f));
        roundTrip(SelfDamage.CODEC, new SelfDamage(7.25f));
    }

    /**
     * Order matches the want arrays in both tests below.
     */
    static final int[] KINDS = {MarioPayloads.PUNCH, MarioPayloads.KICK, MarioPayloads.STOMP, MarioPayloads.GROUND_POUND,
            MarioPayloads.SLIDE_KICK, MarioPayloads.DIVE, MarioPayloads.TRIP, 7, -1};

    @Test
    void damagePerKind() {
        float[] want = {4, 5, 5, 8, 5, 4, 3, 3, 3};
        for (int i = 0; i < KINDS.length; i++) assertEquals(want[i], MarioPayloads.damageFor(KINDS[i]), "kind " + KINDS[i]);
    }

    @Test
    void knockbackPerKind() {
        double[] want = {0.6, 0.8, 0.2, 0.9, 0.8, 0.6, 0.6, 0.6, 0.6};
        for (int i = 0; i < KINDS.length; i++) assertEquals(want[i], MarioPayloads.knockbackFor(KINDS[i]), "kind " + KINDS[i]);
    }
}
