/*
 * Reports session status to the backend's /heartbeat path from a daemon thread, first after 5 s
 * and then every 60 s. Each report carries session identity, the current epoch second, the
 * loaded-class count from Instrumentation (−1 when it is absent or fails), uptime, the signal
 * total and the detection flag; the outcome is tallied in Session's sent and failed counters.
 */
package com.seldarix.anticheat;

import java.lang.instrument.Instrumentation;

/**
 * Background thread that POSTs a heartbeat every INTERVAL_MS, reporting the
 * number of loaded classes, uptime and the signal count.
 */
final class HeartbeatThread {

    private static final long INTERVAL_MS = 60_000L;
    private static volatile Instrumentation INST;
    private static volatile String BACKEND;

    /**
     * Both fields are set before the thread starts.
     */
    static void start(String backend, Instrumentation inst) {
        BACKEND = backend;
        INST = inst;
        Thread t = new Thread(HeartbeatThread::loop, "kva-anticheat-heartbeat");
        t.setDaemon(true);
        t.start();
    }

    private static void loop() {
        // Initial 5s delay before the first heartbeat.
        try { Thread.sleep(5_000L); } catch (InterruptedException ignored) { return; }
        while (true) {
            // A throwing send is swallowed so one bad heartbeat does not end the loop.
            try { sendOne(); } catch (Throwable ignored) {}
            try { Thread.sleep(INTERVAL_MS); } catch (InterruptedException e) { return; }
        }
    }

    static void sendOne() {
        int loaded;
        try {
            loaded = INST != null ? INST.getAllLoadedClasses().length : -1;
        } catch (Throwable t) {
            loaded = -1;
        }
        long now = System.currentTimeMillis() / 1000L;
        // now is in seconds, so STARTED_AT must also be epoch seconds for uptime to be correct.
        long uptime = now - Session.STARTED_AT;

        StringBuilder sb = new StringBuilder(256);
        sb.append('{');
        sb.append("\"session_id\":\"").append(Net.esc(Session.SESSION_ID)).append("\",");
        sb.append("\"uuid\":\"").append(Net.esc(Session.uuid())).append("\",");
        sb.append("\"hwid\":\"").append(Net.esc(Session.hwid())).append("\",");
        sb.append("\"username\":\"").append(Net.esc(Session.username())).append("\",");
        sb.append("\"at\":").append(now).append(',');
        sb.append("\"loaded_classes\":").append(loaded).append(',');
        sb.append("\"uptime_sec\":").append(uptime).append(',');
        sb.append("\"signals_total\":").append(Session.SIGNALS_TOTAL.get()).append(',');
        sb.append("\"detected\":").append(Session.DETECTED);
        sb.append('}');

        int code = Net.postJson(BACKEND, "/heartbeat", sb.toString());
        if (code >= 200 && code < 300) {
            Session.HEARTBEATS_SENT.incrementAndGet();
        } else {
            Session.HEARTBEATS_FAILED.incrementAndGet();
        }
    }
}
