// Stand-in for Minecraft: a player with game mode, abilities, hand and chest slots, and pose rules.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.scalable(0.6f, 1.8f).withEyeHeight(1.62f);

    private final Abilities abilities = new Abilities();
    private final String name;
    private GameType gameMode = GameType.SURVIVAL;
    public ItemStack mainHand = ItemStack.EMPTY;
    public ItemStack chest = ItemStack.EMPTY;
    public boolean shiftKeyDown;
    public boolean sprinting;

    protected Player(Level level, String name) {
        super("player", level, STANDING_DIMENSIONS, 20);
        this.name = name;
    }

    @Override public Component getName() { return Component.literal(name); }
    public Abilities getAbilities() { return abilities; }
    public GameType gameMode() { return gameMode; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    public boolean isSwimming() { return sprinting && isInWater(); }
    public void onUpdateAbilities() {}

    public void setGameMode(GameType mode) {
        gameMode = mode;
        abilities.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.flying = mode == GameType.SPECTATOR || (abilities.flying && abilities.mayfly);
    }

    @Override
    protected boolean isInvulnerableTo(DamageSource source) {
        // Only generic_kill gets past here; Minecraft lets every type tagged as bypassing
        // invulnerability through, such as falling out of the world.
        return abilities.invulnerable && !source.type().equals("generic_kill");
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        if (abilities.mayfly) return false;
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case CROUCHING -> EntityDimensions.scalable(0.6f, 1.5f).withEyeHeight(1.27f);
            case SWIMMING, FALL_FLYING -> EntityDimensions.scalable(0.6f, 0.6f).withEyeHeight(0.4f);
            case SLEEPING -> EntityDimensions.scalable(0.2f, 0.2f).withEyeHeight(0.2f);
            default -> STANDING_DIMENSIONS;
        };
    }

    protected void updatePlayerPose() {
        Pose pose;
        if (isFallFlying()) pose = Pose.FALL_FLYING;
        else if (isSleeping()) pose = Pose.SLEEPING;
        else if (isSwimming()) pose = Pose.SWIMMING;
        else if (shiftKeyDown && !abilities.flying) pose = Pose.CROUCHING;
        else pose = Pose.STANDING;
        // The chosen pose is set without checking there is room for it; Minecraft falls back to
        // crouching or swimming.
        if (isSpectator() || isPassenger()) pose = Pose.STANDING;
        setPose(pose);
    }

    /** Players are moved by their client, not by the server's physics. */
    @Override
    public void aiStep() {}

    @Override
    public void tick() {
        super.tick();
        updatePlayerPose();
    }
}
