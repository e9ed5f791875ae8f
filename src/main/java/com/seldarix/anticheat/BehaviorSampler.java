/*
 * Polls the local player's position, rotation, velocity, ground flag and health once a second
 * through reflection, keeps about the last 60 seconds of samples, and every 5 seconds turns them,
 * plus combat counters updated elsewhere, into signals. A sampler thread resolves the reflection
 * handles once in tryBind() and then fills WINDOW. An analyzer thread copies WINDOW under its
 * lock, runs analyze(), which queues signals in PENDING, and maybeFlush() posts them with a
 * metrics block to the backend's /behavior path. start() sets BACKEND before either thread runs;
 * failed posts are re-queued, and PENDING is capped at BUFFER_MAX.
 */
package com.seldarix.anticheat;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Behavior sampler: reads player state at 1Hz via reflection (no compile-time
 * dependency on net.minecraft), computes simple heuristics, and batches interesting
 * findings to the backend.
 */
final class BehaviorSampler {

    /**
     * Base address handed to Net.postJson. It is assigned once in start() before the threads are
     * created.
     */
    private static volatile String BACKEND;

    // Cached reflection handles, resolved lazily by tryBind() with
    // setAccessible(true) where found via getDeclared*.
    private static volatile Method  M_GET_INSTANCE;
    private static volatile Method  M_GET_PLAYER;
    private static volatile Field   F_PLAYER; // when the client has no player getter
    private static volatile Method  M_GET_X;
    private static volatile Method  M_GET_Y;
    private static volatile Method  M_GET_Z;
    private static volatile Method  M_GET_YROT;
    private static volatile Method  M_GET_XROT;
    private static volatile Method  M_GET_DELTA_MOVEMENT; // Vec3
    private static volatile Method  M_GET_HEALTH;
    private static volatile Field   F_ON_GROUND;
    /**
     * probeField() sets these to a placeholder Method when the public field exists; capture()
     * reads x, y and z itself, so these only record presence.
     */
    private static volatile Method  M_VEC_X, M_VEC_Y, M_VEC_Z; // presence probes only

    /**
     * BOUND switches sampling and analysis on; BIND_FAILED stops any further tryBind() calls. Both
     * are read by the sampler and analyzer threads.
     */
    private static volatile boolean BOUND = false;
    private static volatile boolean BIND_FAILED = false;

    // Rolling 60s ring of samples
    private static final Deque<Sample> WINDOW = new ArrayDeque<>(128);
    /**
     * Entries older than now minus 60 s are trimmed on every insert, so at 1 Hz the window holds
     * about 60 samples.
     */
    private static final int WINDOW_SECONDS = 60;

    // Pending signal batch
    private static final Deque<Signal> PENDING = new ArrayDeque<>(64);
    /**
     * A flush happens once 50 signals are pending or 30 s have passed since the last one;
     * BUFFER_MAX keeps PENDING at 500 entries or fewer even while posts keep failing.
     */
    private static final int BATCH_MAX = 50;
    private static final long BATCH_INTERVAL_MS = 30 * 1000L;
    private static final int BUFFER_MAX = 500;
    /**
     * Starting at 0 means the first maybeFlush() call already passes the interval check.
     */
    private static long lastFlushAt = 0L;
    /**
     * Compared against sample timestamps, so a snap pair that is still in the window on later
     * passes is not reported again.
     */
    private static long lastSnapAtMs = 0L; // later sample of the last reported aim snap

    // stats for metrics payload
    static final AtomicLong SWINGS = new AtomicLong();
    static final AtomicLong HITS   = new AtomicLong();        // attacks that connected
    static final AtomicLong ATTACKS_LAST_5S_BUCKET = new AtomicLong();
    /**
     * Zero means no CPS window has been started, and analyze() then skips the CPS check entirely.
     */
    static final AtomicLong CPS_WINDOW_START_MS = new AtomicLong();
    static final AtomicLong ATTACKS_IN_WINDOW   = new AtomicLong();
    /**
     * Reach is stored as a whole number times 100, e.g. 4.25 blocks becomes 425, so it can be
     * updated atomically as a long.
     */
    static final AtomicLong MAX_REACH_TIMES_100 = new AtomicLong();   // reach * 100
    private static final AtomicLong SAMPLES_COLLECTED = new AtomicLong();
    /**
     * Only ever raised in the shown code, so it reports the largest rotation delta of the whole
     * session.
     */
    private static volatile double MAX_ROTATION_DELTA = 0.0;
    private static final AtomicInteger AIM_SNAPS = new AtomicInteger();

    /**
     * Both threads are daemons, so they never keep the JVM alive on exit; calling this twice would
     * start a second pair sharing the same static state.
     */
    static void start(String backend) {
        BACKEND = backend;
        Thread sampler = new Thread(BehaviorSampler::samplerLoop, "kva-anticheat-sampler");
        sampler.setDaemon(true);
        sampler.start();
        Thread analyzer = new Thread(BehaviorSampler::analyzerLoop, "kva-anticheat-analyzer");
        analyzer.setDaemon(true);
        analyzer.start();
    }

    // ---- Sampler (1Hz) ----
    private static void samplerLoop() {
        // The first sample waits 10 s; an interrupt at any sleep ends the loop for good.
        try { Thread.sleep(10_000L); } catch (InterruptedException ignored) { return; }
        while (true) {
            try {
                // tryBind() returns without setting either flag when the game instance or player
                // is still null, so binding is retried every second until one flag is set.
                if (!BOUND && !BIND_FAILED) {
                    tryBind();
                }
                if (BOUND) {
                    Sample s = capture();
                    if (s != null) {
                        synchronized (WINDOW) {
                            WINDOW.addLast(s);
                            // Samples are appended in time order, so removing from the front while
                            // the oldest is before the cutoff is enough to drop every stale entry.
                            long cutoff = System.currentTimeMillis() - (WINDOW_SECONDS * 1000L);
                            while (!WINDOW.isEmpty() && WINDOW.peekFirst().tMs < cutoff) {
                                WINDOW.removeFirst();
                            }
                        }
                        SAMPLES_COLLECTED.incrementAndGet();
                    }
                }
            } catch (Throwable ignored) {}
            try { Thread.sleep(1000L); } catch (InterruptedException e) { return; }
        }
    }

    /**
     * Resolves every handle in order: game instance, player, required position and rotation
     * getters, optional health and movement getters, ground field, then vector fields. A missing
     * required member calls failBind() at once; any other exception only counts as an attempt, and
     * the 31st such failure calls failBind().
     */
    private static void tryBind() {
        try {
            Class<?> mc = Class.forName("net.minecraft.client.Minecraft");

            // 1) Static getInstance() — naming depends on the mappings in use.
            String[] instanceNames = {"getInstance", "m_91087_"};
            for (String n : instanceNames) {
                // getMethod finds public methods, inherited ones included; the first listed name
                // that exists wins.
                try { M_GET_INSTANCE = mc.getMethod(n); break; }
                catch (NoSuchMethodException ignored) {}
            }
            if (M_GET_INSTANCE == null) { failBind("Minecraft.getInstance"); return; }

            Object mcInstance = M_GET_INSTANCE.invoke(null);
            if (mcInstance == null) return; // retry on the next tick

            // 2) Local player: getPlayer() / field_71439_g / f_91074_.
            String[] playerNames = {"getPlayer", "field_71439_g", "f_91074_"};
            for (String n : playerNames) {
                // Each name is tried first as a public no-arg method and then as a declared field,
                // and the first match of either kind ends the loop.
                try { M_GET_PLAYER = mc.getMethod(n); break; }
                catch (NoSuchMethodException ignored) {}
                try {
                    Field f = mc.getDeclaredField(n);
                    f.setAccessible(true);
                    F_PLAYER = f; break;
                } catch (NoSuchFieldException ignored) {}
            }
            if (M_GET_PLAYER == null && F_PLAYER == null) { failBind("Minecraft.getPlayer"); return; }

            Object player = M_GET_PLAYER != null ? M_GET_PLAYER.invoke(mcInstance) : F_PLAYER.get(mcInstance);
            if (player == null) return;

            Class<?> cls = player.getClass();

            // 3) Position/rotation methods — try both obfuscated and deobf names
            //    via explicit setAccessible(true).
            M_GET_X = findMethod(cls, "getX", "m_20185_");
            M_GET_Y = findMethod(cls, "getY", "m_20186_");
            M_GET_Z = findMethod(cls, "getZ", "m_20189_");
            M_GET_YROT = findMethod(cls, "getYRot", "m_146908_");
            M_GET_XROT = findMethod(cls, "getXRot", "m_146909_");
            M_GET_DELTA_MOVEMENT = findMethod(cls, "getDeltaMovement", "m_20184_");
            M_GET_HEALTH = findMethod(cls, "getHealth", "m_21223_");

            // Movement and health getters are optional here because capture() falls back to zero
            // velocity and health -1 when they are null.
            if (M_GET_X == null || M_GET_Y == null || M_GET_Z == null
                || M_GET_YROT == null || M_GET_XROT == null) {
                failBind("Player position/rotation methods"); return;
            }

            // 4) onGround field — find via superclass walk because it's
            //    typically declared on Entity. Try multiple names + force access.
            Class<?> walk = cls;
            // Only the first class up the chain that declares one of the names is used; if none
            // does, F_ON_GROUND stays null and capture() reports onGround as false.
            while (walk != null && walk != Object.class) {
                for (String fname : new String[]{"onGround", "f_19861_", "field_70122_E"}) {
                    try {
                        Field f = walk.getDeclaredField(fname);
                        f.setAccessible(true);
                        F_ON_GROUND = f;
                        break;
                    } catch (NoSuchFieldException ignored) {}
                }
                // The break inside the for only leaves the name loop, so this check is what ends
                // the superclass walk.
                if (F_ON_GROUND != null) break;
                walk = walk.getSuperclass();
            }

            // 5) Vec3 fields — only probes that the public x/y/z fields exist;
            //    capture() reads them directly.
            if (M_GET_DELTA_MOVEMENT != null) {
                Object v = M_GET_DELTA_MOVEMENT.invoke(player);
                if (v != null) {
                    Class<?> vc = v.getClass();
                    M_VEC_X = probeField(vc, "x");
                    M_VEC_Y = probeField(vc, "y");
                    M_VEC_Z = probeField(vc, "z");
                }
            }

            // Set after every handle is assigned, so once the sampler sees BOUND it finds them all
            // in place.
            BOUND = true;
            System.out.println("[kva-anticheat] behavior sampler bound to MC player class: " + cls.getName());
        } catch (Throwable t) {
            String err = t.getClass().getSimpleName() + ":" + t.getMessage();
            // Only exceptions count, not the null-instance or null-player returns, so those can
            // retry without limit.
            int n = BIND_ATTEMPTS.incrementAndGet();
            if (n > 30) failBind("retries exhausted: " + err);
        }
    }

    private static final AtomicInteger BIND_ATTEMPTS = new AtomicInteger();

    private static void failBind(String reason) {
        BIND_FAILED = true;
        System.out.println("[kva-anticheat] behavior sampler binding failed: " + reason
            + " — behavior heuristics disabled, will rely on heartbeat + static checks");
    }

    /**
     * Classes are searched from the given one upward, trying every name per class before moving
     * up, so a match in a subclass beats one in a superclass. Only no-arg declared methods are
     * found, setAccessible opens non-public ones, and null means no class up to Object declares
     * any of the names.
     */
    static Method findMethod(Class<?> cls, String... names) {
        Class<?> c = cls;
        while (c != null && c != Object.class) {
            for (String n : names) {
                try {
                    Method m = c.getDeclaredMethod(n);
                    m.setAccessible(true);
                    return m;
                } catch (NoSuchMethodException ignored) {}
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Returns a non-null placeholder when the class has a public field with that name, and null
     * otherwise or on any error.
     */
    private static Method probeField(Class<?> vc, String name) {
        try {
            vc.getField(name); // public field, no setAccessible needed
            // The field itself is read via direct reflection in capture();
            // a non-null sentinel only marks that it exists.
            return Object.class.getMethod("toString"); // sentinel — unused below
        } catch (Throwable t) { return null; }
    }

    /**
     * Returns null when either the game instance or the player is null, so that tick adds no
     * sample. Exceptions from the required getters propagate, and samplerLoop drops that tick.
     * Optional reads fall back to false, zero velocity or health -1.
     */
    private static Sample capture() throws Exception {
        Object mcInstance = M_GET_INSTANCE.invoke(null);
        if (mcInstance == null) return null;
        Object player = M_GET_PLAYER != null ? M_GET_PLAYER.invoke(mcInstance) : F_PLAYER.get(mcInstance);
        if (player == null) return null;

        double x = ((Number) M_GET_X.invoke(player)).doubleValue();
        double y = ((Number) M_GET_Y.invoke(player)).doubleValue();
        double z = ((Number) M_GET_Z.invoke(player)).doubleValue();
        // The rotation getters' values are narrowed to float before being stored as double.
        double yRot = ((Number) M_GET_YROT.invoke(player)).floatValue();
        double xRot = ((Number) M_GET_XROT.invoke(player)).floatValue();

        boolean onGround = false;
        if (F_ON_GROUND != null) {
            try { onGround = F_ON_GROUND.getBoolean(player); } catch (Throwable ignored) {}
        }

        double vx = 0, vy = 0, vz = 0;
        if (M_GET_DELTA_MOVEMENT != null) {
            Object v = M_GET_DELTA_MOVEMENT.invoke(player);
            if (v != null) {
                try {
                    vx = v.getClass().getField("x").getDouble(v);
                    vy = v.getClass().getField("y").getDouble(v);
                    vz = v.getClass().getField("z").getDouble(v);
                } catch (Throwable ignored) {}
            }
        }

        double health = -1.0;
        if (M_GET_HEALTH != null) {
            try { health = ((Number) M_GET_HEALTH.invoke(player)).floatValue(); }
            catch (Throwable ignored) {}
        }

        Sample s = new Sample();
        s.tMs = System.currentTimeMillis();
        s.x = x; s.y = y; s.z = z;
        s.yRot = yRot; s.xRot = xRot;
        s.vx = vx; s.vy = vy; s.vz = vz;
        s.onGround = onGround;
        s.health = health;
        return s;
    }

    // ---- Analyzer ----
    private static void analyzerLoop() {
        // Starts 15 s in, after the sampler's 10 s delay, so the window can already hold samples;
        // all three steps then repeat every 5 s.
        try { Thread.sleep(15_000L); } catch (InterruptedException ignored) { return; }
        while (true) {
            try {
                analyze();
                maybeFlush(false);
                runTamperScans();
            } catch (Throwable ignored) {}
            try {
                // Analysis, flush check and scans run every 5s.
                Thread.sleep(5_000L);
            } catch (InterruptedException e) { return; }
        }
    }

    private static void runTamperScans() {
        Instrumentation inst = KvaAntiCheat.INSTRUMENTATION;
        if (inst == null) return;
        // Each scan has its own try, so one that throws does not skip the others.
        try { AntiTamper.scanJnaLoaded(inst); } catch (Throwable ignored) {}
        try { AntiTamper.scanUnknownTransformers(inst); } catch (Throwable ignored) {}
        try { AntiTamper.scanSuspiciousNativeMethods(inst); } catch (Throwable ignored) {}
    }

    /**
     * Returns early when unbound or when fewer than two samples exist, because every rotation and
     * movement check compares neighbouring samples.
     */
    private static void analyze() {
        if (!BOUND) return;
        Sample[] snap;
        // The window is copied under its lock so the heuristics run without holding up the sampler
        // thread.
        synchronized (WINDOW) { snap = WINDOW.toArray(new Sample[0]); }
        if (snap.length < 2) return;

        // ---- Per-sample heuristics ----
        // Client snap (rotation delta > 70° in 1s)
        double localMax = 0.0;
        for (int i = 1; i < snap.length; i++) {
            // Yaw is wrapped so crossing 360° is not read as a large turn: 10 − 350 = −340, which
            // wrapDeg turns into 20. Pitch is used as is.
            double dy = wrapDeg(snap[i].yRot - snap[i - 1].yRot);
            double dx = snap[i].xRot - snap[i - 1].xRot;
            double mag = Math.max(Math.abs(dy), Math.abs(dx));
            if (mag > localMax) localMax = mag;
            // Only the first pair above 70° not reported in an earlier pass raises a signal because
            // of the break, so localMax then covers only the pairs up to that point.
            if (mag > 70.0 && snap[i].tMs > lastSnapAtMs) {
                lastSnapAtMs = snap[i].tMs;
                String axis = Math.abs(dy) > Math.abs(dx) ? "yaw" : "pitch";
                // Deltas above 90° are high and those from just above 70° up to 90° medium, e.g.
                // 80° gives medium; the interval field is always written as 1.0.
                addSignal("aim_snap", mag > 90.0 ? "high" : "medium",
                        "{\"delta\":" + String.format(Locale.ROOT, "%.2f", mag) + ",\"interval\":1.0,\"axis\":\"" + axis + "\"}");
                AIM_SNAPS.incrementAndGet();
                if (mag > MAX_ROTATION_DELTA) MAX_ROTATION_DELTA = mag;
                break; // one alert per pass
            }
        }

        // Flawless combat — at least 20 swings with a hit ratio above 0.95.
        long swings = SWINGS.get(); long hits = HITS.get();
        // With 20 swings and 20 hits the ratio is 1.0 and flags; 19 of 20 gives exactly 0.95,
        // which does not.
        if (swings >= 20) {
            double ratio = (double) hits / swings;
            if (ratio > 0.95) {
                addSignal("flawless_combat", "high",
                        "{\"swings\":" + swings + ",\"hits\":" + hits + ",\"ratio\":" + String.format(Locale.ROOT, "%.3f", ratio) + "}");
                SWINGS.set(0); HITS.set(0); // reset window
            }
        }

        // CPS bursts over 5s
        long nowMs = System.currentTimeMillis();
        long startMs = CPS_WINDOW_START_MS.get();
        long attacks = ATTACKS_IN_WINDOW.get();
        // A window is only judged once it has run at least 5 s; e.g. 130 attacks over 5000 ms
        // gives 26 CPS, above 25, and flags. The window restarts after every evaluation whether or
        // not it flagged.
        if (startMs > 0 && nowMs - startMs >= 5000) {
            double cps = attacks * 1000.0 / (nowMs - startMs);
            if (cps > 25) {
                addSignal("cps_high", "high",
                        "{\"cps\":" + String.format(Locale.ROOT, "%.2f", cps) + ",\"window_ms\":" + (nowMs - startMs)
                        + ",\"attacks\":" + attacks + "}");
            }
            CPS_WINDOW_START_MS.set(nowMs);
            ATTACKS_IN_WINDOW.set(0);
        }

        // Reach violation — any attack within window was > 4.0
        long maxReach100 = MAX_REACH_TIMES_100.getAndSet(0);
        // getAndSet reads and clears in one step, so each recorded reach is judged exactly once;
        // 401, i.e. 4.01 blocks, is the smallest value that flags.
        if (maxReach100 > 400) {
            addSignal("reach_violation", "high",
                    "{\"distance\":" + String.format(Locale.ROOT, "%.2f", maxReach100 / 100.0) + "}");
        }

        // Teleport — distance > 10 blocks between the last two samples
        Sample prev = snap[snap.length - 2], cur = snap[snap.length - 1];
        double dx = cur.x - prev.x, dy = cur.y - prev.y, dz = cur.z - prev.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Only the last two samples are checked each pass; dx 6, dy 0, dz 8 gives exactly 10 and
        // does not flag.
        if (d > 10.0) {
            addSignal("tp_jump", "high",
                    "{\"distance\":" + String.format(Locale.ROOT, "%.2f", d) + ",\"interval_ms\":"
                    + (cur.tMs - prev.tMs) + "}");
        }

        // Velocity anomaly — 3 consecutive samples with vy > 0.5 while on ground
        if (snap.length >= 3) {
            // All three of the most recent samples must be on the ground with vy above 0.5; any
            // one failing clears the check.
            Sample a = snap[snap.length - 3], b = snap[snap.length - 2], c = snap[snap.length - 1];
            if (a.onGround && b.onGround && c.onGround
                && a.vy > 0.5 && b.vy > 0.5 && c.vy > 0.5) {
                addSignal("velocity_anomaly", "medium",
                        "{\"vy\":[" + String.format(Locale.ROOT, "%.3f", a.vy)
                        + "," + String.format(Locale.ROOT, "%.3f", b.vy)
                        + "," + String.format(Locale.ROOT, "%.3f", c.vy) + "]}");
            }
        }

        // Max rotation delta still driving metrics
        if (localMax > MAX_ROTATION_DELTA) MAX_ROTATION_DELTA = localMax;
    }

    /**
     * Java's % keeps the sign of the dividend, so the remainder lies in (−360, 360) and one fold
     * lands it in [−180, 180]; e.g. 190 becomes −170 and 540 becomes 180.
     */
    private static double wrapDeg(double d) {
        double dd = d % 360.0;
        if (dd > 180) dd -= 360;
        if (dd < -180) dd += 360;
        return dd;
    }

    /**
     * The timestamp is in epoch seconds. SIGNALS_TOTAL counts every signal, including those later
     * dropped when the buffer is over BUFFER_MAX, which discards the oldest first.
     */
    private static void addSignal(String type, String severity, String metaJson) {
        Signal s = new Signal();
        s.at = System.currentTimeMillis() / 1000L;
        s.type = type;
        s.severity = severity;
        s.metaJson = metaJson;
        Session.SIGNALS_TOTAL.incrementAndGet();
        synchronized (PENDING) {
            PENDING.addLast(s);
            while (PENDING.size() > BUFFER_MAX) PENDING.removeFirst();
        }
    }

    // ---- Batching / flush ----
    static void maybeFlush(boolean force) {
        long now = System.currentTimeMillis();
        int size;
        synchronized (PENDING) { size = PENDING.size(); }
        // force bypasses both the size and time thresholds.
        if (!force && size < BATCH_MAX && (now - lastFlushAt) < BATCH_INTERVAL_MS) return;
        // With nothing pending, the timer is still reset, so the next empty check waits another 30
        // s.
        if (size == 0) { lastFlushAt = now; return; }

        List<Signal> batch;
        synchronized (PENDING) {
            // Copy and clear happen under one lock, so signals added afterwards stay queued for
            // the next flush.
            batch = new ArrayList<>(PENDING);
            PENDING.clear();
        }

        String body = buildBatchJson(batch);
        int code = Net.postJson(BACKEND, "/behavior", body);
        // Any status outside 2xx is taken as failure. Re-adding from the last element to the first
        // keeps the batch in its original order at the front, and trimming the tail keeps at most
        // BUFFER_MAX entries, dropping the newest.
        if (code < 200 || code >= 300) {
            // Re-queue on failure (in front so we retry promptly, capped by BUFFER_MAX)
            synchronized (PENDING) {
                for (int i = batch.size() - 1; i >= 0; i--) {
                    PENDING.addFirst(batch.get(i));
                    if (PENDING.size() > BUFFER_MAX) PENDING.removeLast();
                }
            }
        }
        // Updated after a failed post too, so the retry waits for the next size or interval
        // trigger rather than every 5 s pass.
        lastFlushAt = now;
    }

    /**
     * Identity strings and signal type/severity are escaped through Net.esc, while metaJson is
     * inserted as is, because analyze() already builds it as a JSON object; null meta becomes {}.
     */
    private static String buildBatchJson(List<Signal> batch) {
        StringBuilder sb = new StringBuilder(256 + batch.size() * 96);
        sb.append('{');
        sb.append("\"session_id\":\"").append(Net.esc(Session.SESSION_ID)).append("\",");
        sb.append("\"uuid\":\"").append(Net.esc(Session.uuid())).append("\",");
        sb.append("\"username\":\"").append(Net.esc(Session.username())).append("\",");
        sb.append("\"hwid\":\"").append(Net.esc(Session.hwid())).append("\",");
        sb.append("\"signals\":[");
        for (int i = 0; i < batch.size(); i++) {
            Signal s = batch.get(i);
            if (i > 0) sb.append(',');
            sb.append('{');
            sb.append("\"at\":").append(s.at).append(',');
            sb.append("\"type\":\"").append(Net.esc(s.type)).append("\",");
            sb.append("\"severity\":\"").append(Net.esc(s.severity)).append("\",");
            sb.append("\"meta\":").append(s.metaJson == null ? "{}" : s.metaJson);
            sb.append('}');
        }
        sb.append("],");

        long samples = SAMPLES_COLLECTED.get();
        long start = CPS_WINDOW_START_MS.get();
        long now = System.currentTimeMillis();
        double cps = 0;
        // Uses the CPS window still in progress, and reports 0 when no window has started.
        if (start > 0 && now > start) {
            cps = ATTACKS_IN_WINDOW.get() * 1000.0 / (now - start);
        }
        sb.append("\"metrics\":{");
        sb.append("\"samples_collected\":").append(samples).append(',');
        sb.append("\"avg_cps_5s\":").append(String.format(Locale.ROOT, "%.2f", cps)).append(',');
        sb.append("\"max_rotation_delta\":").append(String.format(Locale.ROOT, "%.2f", MAX_ROTATION_DELTA)).append(',');
        sb.append("\"aim_snaps_total\":").append(AIM_SNAPS.get()).append(',');
        sb.append("\"bound\":").append(BOUND);
        sb.append("}}");
        return sb.toString();
    }

    /**
     * force makes even a batch below 50 signals or inside the 30 s interval go out, and any
     * failure is swallowed.
     */
    static void flushOnShutdown() {
        try { maybeFlush(true); } catch (Throwable ignored) {}
    }

    // ---- Data classes ----
    private static final class Sample {
        /**
         * tMs is wall-clock milliseconds, used for window trimming and snap de-duplication; health
         * is −1 when it could not be read.
         */
        long tMs;
        double x, y, z;
        double yRot, xRot;
        double vx, vy, vz;
        boolean onGround;
        double health;
    }

    private static final class Signal {
        long at;
        String type, severity, metaJson;
    }
}
