/*
 * Checks server-side player rules for a Mario player against a vanilla one in the same level: no
 * vanilla fall damage, and a standing pose in place of crouching and swimming, while sleeping
 * still applies.
 */
package dev.seldezo;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class PlayerRulesTest {
    final ServerLevel level = new ServerLevel();
    final ServerPlayer mario = new ServerPlayer(level, "mario");
    final ServerPlayer steve = new ServerPlayer(level, "steve");

    /**
     * Only mario is switched on, through the MarioPlayer cast; steve stays vanilla as the control.
     */
    PlayerRulesTest() {
        ((MarioPlayer) mario).seldezo$setMario(true);
    }

    @Test
    void marioTakesNoVanillaFallDamage() {
        assertFalse(mario.causeFallDamage(10, 1, mario.damageSources().fall()));
        assertEquals(20, mario.getHealth());
        assertTrue(steve.causeFallDamage(10, 1, steve.damageSources().fall()));
        // The same fall of 10 with multiplier 1 takes steve from 20 to 13 health, while mario
        // keeps all 20.
        assertEquals(13, steve.getHealth());
    }

    @Test
    void marioStandsInsteadOfCrouchingOrSwimmingButSleeps() {
        mario.shiftKeyDown = steve.shiftKeyDown = true;
        mario.tick();
        steve.tick();
        assertEquals(Pose.STANDING, mario.getPose());
        assertEquals(Pose.CROUCHING, steve.getPose());
        // Water at the origin together with sprinting makes steve swim; mario must still stand.
        level.setBlock(new BlockPos(0, 0, 0), new BlockState(Blocks.WATER));
        mario.sprinting = steve.sprinting = true;
        mario.tick();
        steve.tick();
        assertEquals(Pose.STANDING, mario.getPose());
        assertEquals(Pose.SWIMMING, steve.getPose());
        mario.startSleeping(new BlockPos(0, 0, 0));
        mario.tick();
        assertEquals(Pose.SLEEPING, mario.getPose());
    }
}
