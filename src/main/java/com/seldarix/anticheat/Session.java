package com.seldarix.anticheat;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-JVM session state: ids, the player's identity from the game's launch
 * arguments, and the counters reported in the heartbeat.
 */
final class Session {

    static final String SESSION_ID = UUID.randomUUID().toString();
    // Epoch seconds; premain loads this class, so this is the agent's start.
    static final long STARTED_AT = System.currentTimeMillis() / 1000L;

    static final AtomicLong SIGNALS_TOTAL = new AtomicLong();
    static final AtomicLong HEARTBEATS_SENT = new AtomicLong();
    static final AtomicLong HEARTBEATS_FAILED = new AtomicLong();
    static volatile boolean DETECTED = false;

    private static final String HWID = computeHwid();

    static String uuid() { return launchArg("--uuid"); }

    static String username() { return launchArg("--username"); }

    static String hwid() { return HWID; }

    // The game's own launch arguments, as the JVM records its command line; "" when absent.
    private static String launchArg(String name) {
        String cmd = System.getProperty("sun.java.command", "");
        String[] parts = cmd.trim().split("\\s+");
        for (int i = 0; i + 1 < parts.length; i++) {
            if (parts[i].equals(name)) return parts[i + 1];
        }
        return "";
    }

    private static String computeHwid() {
        String host;
        try { host = InetAddress.getLocalHost().getHostName(); } catch (Throwable t) { host = ""; }
        String id = System.getProperty("os.name") + '|' + System.getProperty("os.arch") + '|'
            + System.getProperty("user.name") + '|' + host + '|'
            + Runtime.getRuntime().availableProcessors();
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(64);
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
