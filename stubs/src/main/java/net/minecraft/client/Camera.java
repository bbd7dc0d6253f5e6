// Stand-in for Minecraft: the camera, placed at the eyes of the entity it follows.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float yRot;

    public void alignWithEntity(Entity entity, float partialTick) {
        this.entity = entity;
        this.yRot = entity.getYRot();
        // The camera always sits at the eyes, whatever the camera type, whereas Minecraft's camera
        // moves back from the entity in third person.
        setPosition(Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.dimensions().eyeHeight(),
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
    }

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 position() { return position; }

    public float yRot() { return yRot; }
}
