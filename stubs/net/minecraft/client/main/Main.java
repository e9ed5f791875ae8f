package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the game's start: takes --username NAME --uuid ID, creates the client
 * and its player, then applies one line of standard input at a time to the player:
 * pos X Y Z, look YAW PITCH, vel VX VY VZ, ground true|false, health H,
 * attack D (hit an entity D blocks away), miss (swing at nothing), quit.
 */
public final class Main {

    public static void main(String[] args) throws IOException {
        Minecraft mc = new Minecraft();
        LocalPlayer p = mc.f_91074_;
        System.out.println("[game] started: " + String.join(" ", args));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] a = line.trim().split("\\s+");
            try {
                switch (a[0]) {
                    case "pos" -> { p.x = num(a, 1); p.y = num(a, 2); p.z = num(a, 3); }
                    case "look" -> { p.yRot = (float) num(a, 1); p.xRot = (float) num(a, 2); }
                    case "vel" -> p.deltaMovement = new Vec3(num(a, 1), num(a, 2), num(a, 3));
                    case "ground" -> {
                        if (!a[1].matches("true|false")) throw new IllegalArgumentException(a[1]);
                        p.onGround = a[1].equals("true");
                    }
                    case "health" -> p.health = (float) num(a, 1);
                    case "attack" -> {
                        Entity target = new Entity();
                        target.x = p.x + num(a, 1); target.y = p.y; target.z = p.z;
                        mc.gameMode.attack(p, target);
                        p.swing();
                    }
                    case "miss" -> p.swing();
                    case "quit" -> { return; }
                    default -> System.out.println("[game] unknown command: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("[game] bad line: " + line);
            }
        }
    }

    private static double num(String[] a, int i) {
        return Double.parseDouble(a[i]);
    }
}
