package net.minecraft.client;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

/** Stand-in for the game client: the one instance, its local player and its game mode. */
public class Minecraft {
    private static Minecraft instance;
    private final LocalPlayer player = new LocalPlayer();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }

    public LocalPlayer getPlayer() { return player; }
}
