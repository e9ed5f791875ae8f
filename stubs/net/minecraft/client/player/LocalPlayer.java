package net.minecraft.client.player;

import net.minecraft.world.entity.Entity;

/** Stand-in for the game's local player. */
public class LocalPlayer extends Entity {
    public float health = 20.0f;

    public float getHealth() { return health; }

    /** The arm swing of a click; the game animates it, the stand-in does nothing. */
    public void swing() {}
}
