package net.minecraft.client;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

/**
 * Stand-in for the game client: the one instance, its local player and its game mode.
 * As in the obfuscated client, the player is a field only, with no getter.
 */
public class Minecraft {
    private static Minecraft instance;
    public final LocalPlayer f_91074_ = new LocalPlayer();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }
}
