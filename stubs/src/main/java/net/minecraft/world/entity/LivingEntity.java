// Stand-in for Minecraft: an entity with health, hurt, knockback, fall damage, gliding and sleeping.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    private final float maxHealth;
    private float health;
    public float yBodyRot;
    public int hurtTime;
    public float lastHurt;
    private boolean fallFlying;
    private BlockPos sleepingPos;
    public Entity lastHurtMob;

    public LivingEntity(String type, Level level, EntityDimensions dimensions, float maxHealth) {
        super(type, level, dimensions);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getHealth() { return health; }
    public float getMaxHealth() { return maxHealth; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, maxHealth)); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return super.isAlive() && health > 0; }
    public void setLastHurtMob(Entity mob) { lastHurtMob = mob; }

    public boolean isFallFlying() { return fallFlying; }
    public void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }
    public boolean isSleeping() { return sleepingPos != null; }

    public void startSleeping(BlockPos pos) {
        sleepingPos = pos;
        setPose(Pose.SLEEPING);
    }

    public void stopSleeping() {
        sleepingPos = null;
        setPose(Pose.STANDING);
    }

    protected boolean isInvulnerableTo(DamageSource source) { return false; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // No armour or post-hit invulnerable ticks here, unlike Minecraft; each positive hit lands
        // in full.
        if (isDeadOrDying() || isInvulnerableTo(source) || amount <= 0) return false;
        setHealth(health - amount);
        lastHurt = amount;
        level.broadcastDamageEvent(this, source);
        return true;
    }

    /** On the client: the server said this entity was hurt. */
    public void handleDamageEvent(DamageSource source) {
        hurtTime = 10;
    }

    /** Pushes the entity away from (x, z), that is along (-x, -z). */
    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        if (strength <= 0) return;
        // Zero (x, z) gives NaN here, where Minecraft's normalize gives zero; knockback resistance
        // is also ignored.
        double len = Math.sqrt(x * x + z * z);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x / 2 - x / len * strength, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y,
                v.z / 2 - z / len * strength);
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        int damage = (int) Math.ceil((fallDistance - 3) * multiplier);
        if (damage <= 0) return false;
        hurtServer((ServerLevel) level, source, damage);
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        aiStep();
    }

    /** Falls and slides with its motion; dead mobs are removed. */
    public void aiStep() {
        if (isDeadOrDying()) {
            discard();
            return;
        }
        Vec3 v = getDeltaMovement();
        move(v);
        // Ground friction is fixed at 0.546 here; Minecraft uses the block's friction times 0.91,
        // so ice slides further.
        double f = onGround() ? 0.546 : 0.91;
        setDeltaMovement(getDeltaMovement().x * f, (getDeltaMovement().y - 0.08) * 0.98, getDeltaMovement().z * f);
    }
}
