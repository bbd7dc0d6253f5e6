// Stand-in for Minecraft: an entity with position, motion, box collision with blocks, pose and riding.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;

    private int id = nextId++;
    protected Level level;
    public final String type;
    private final EntityDimensions baseDimensions;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private Vec3 position = Vec3.ZERO;
    public double xo, yo, zo;
    private float yRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private Entity vehicle;
    private boolean removed;
    public double fallDistance;
    private final DamageSources damageSources = new DamageSources();

    public Entity(String type, Level level, EntityDimensions dimensions) {
        this.type = type;
        this.level = level;
        this.baseDimensions = dimensions;
        this.dimensions = dimensions;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public Level level() { return level; }
    public Component getName() { return Component.literal(type); }
    public DamageSources damageSources() { return damageSources; }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { position = pos; }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    /**
     * The collision flag and movement are ignored in this stub, whereas the game also uses them to
     * track the block the entity stands on.
     */
    public void setOnGroundWithMovement(boolean onGround, boolean horizontalCollision, Vec3 movement) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0; }

    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean isAlive() { return !removed; }
    public boolean isAttackable() { return true; }
    public boolean isSpectator() { return false; }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public void startRiding(Entity vehicle) { this.vehicle = vehicle; }
    public void stopRiding() { vehicle = null; }

    public boolean isInWater() {
        // Only the fluid at the block position counts in this stub, whereas the game tests the
        // entity's box against the fluid's surface height.
        return level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(position.distanceToSqr(other.position));
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) { return false; }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        if (pose != this.pose) {
            this.pose = pose;
            refreshDimensions();
        }
    }

    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }
    protected EntityDimensions getDefaultDimensions(Pose pose) { return baseDimensions; }
    public EntityDimensions dimensions() { return dimensions; }
    public void refreshDimensions() { dimensions = getDimensions(pose); }

    public AABB getBoundingBox() {
        double w = dimensions.width() / 2;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + dimensions.height(), getZ() + w);
    }

    public void tick() {
        xo = getX();
        yo = getY();
        zo = getZ();
    }

    /** Moves by the delta, stopped by block boxes one axis at a time (Y, then X, then Z). */
    public void move(Vec3 delta) {
        // This stub has no step-up, whereas the game lifts an entity onto blocks up to its step
        // height.
        AABB box = getBoundingBox();
        List<AABB> blocks = level.getBlockCollisions(box.expandTowards(delta));
        double dy = delta.y, dx = delta.x, dz = delta.z;
        for (AABB b : blocks)
            if (box.minX < b.maxX && box.maxX > b.minX && box.minZ < b.maxZ && box.maxZ > b.minZ) dy = clip(dy, box.minY, box.maxY, b.minY, b.maxY);
        box = box.move(0, dy, 0);
        for (AABB b : blocks)
            if (box.minY < b.maxY && box.maxY > b.minY && box.minZ < b.maxZ && box.maxZ > b.minZ) dx = clip(dx, box.minX, box.maxX, b.minX, b.maxX);
        box = box.move(dx, 0, 0);
        for (AABB b : blocks)
            if (box.minY < b.maxY && box.maxY > b.minY && box.minX < b.maxX && box.maxX > b.minX) dz = clip(dz, box.minZ, box.maxZ, b.minZ, b.maxZ);
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        onGround = delta.y < 0 && dy != delta.y;
        if (dy != delta.y) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        checkFallDamage(dy, onGround);
    }

    private static double clip(double d, double lo, double hi, double bLo, double bHi) {
        if (d > 0 && hi <= bLo + 1e-7) return Math.min(d, bLo - hi);
        if (d < 0 && lo >= bHi - 1e-7) return Math.max(d, bHi - lo);
        return d;
    }

    /** Adds up the fall and, on the server, deals fall damage on landing. */
    public void checkFallDamage(double dy, boolean onGround) {
        if (isInWater()) {
            fallDistance = 0;
        } else if (onGround) {
            if (fallDistance > 0 && level instanceof ServerLevel) causeFallDamage(fallDistance, 1.0f, damageSources.fall());
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= dy;
        }
    }
}
