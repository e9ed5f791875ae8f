package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

/** Stand-in for the game's client-side game mode; the game sends the attack to its server. */
public class MultiPlayerGameMode {
    public void attack(LocalPlayer player, Entity target) {}
}
