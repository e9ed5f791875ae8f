package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's entity: position, rotation, ground state and movement. */
public class Entity {
    public double x, y, z;
    public float yRot, xRot;
    public boolean onGround;
    public Vec3 deltaMovement = new Vec3(0, 0, 0);

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
}
