package net.minecraft.world.phys;

/** Stand-in for the game's vector class: only the public x, y, z fields the agent reads. */
public class Vec3 {
    public final double x, y, z;

    public Vec3(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
    }
}
