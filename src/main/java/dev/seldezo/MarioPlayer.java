package dev.seldezo;

import net.minecraft.world.entity.EntityDimensions;

/**
 * État Mario d'un joueur. Le serveur le met à jour sur la base du paquet reçu du client.
 */
public interface MarioPlayer {
    boolean seldezo$isMario();

    void seldezo$setMario(boolean mario);

    static boolean isMario(Object player) {
        return player instanceof MarioPlayer mp && mp.seldezo$isMario();
    }

    /** Dimensions du joueur quand il est Mario. */
    EntityDimensions MARIO_DIMENSIONS = EntityDimensions.scalable(0.6f, 1.6f).withEyeHeight(1.35f);
}
