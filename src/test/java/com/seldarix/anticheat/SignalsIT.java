package com.seldarix.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.util.Locale;
import org.junit.jupiter.api.Test;

/** The test plays the game stand-in in the agent's JVM while the backend first fails, then recovers. */
class SignalsIT {

    @Test
    void movementAndAimSignalsSurviveAFailedPostAndAreResent() throws Exception {
        Locale.setDefault(Locale.GERMANY); // the JSON numbers still take a decimal point
        Harness backend = new Harness(Harness.AGENT_PORT);
        backend.status = 500;
        PrintStream game = Harness.startGame();
        game.println("ground true");
        game.println("vel 0 0.8 0");
        // Four steps a second: any two samples a second apart are over 10 blocks and 70 degrees apart.
        for (int k = 1; backend.posts.stream().noneMatch(p -> p.startsWith("/behavior")); k++) {
            game.println("pos " + k * 10 + " 64 0");
            game.println("look " + (k * 45 % 360) + " 0");
            Thread.sleep(250);
            assertTrue(k < 120, "no /behavior within 30 s");
        }
        String failed = backend.await("/behavior", 0, "\"type\":\"aim_snap\"", "\"type\":\"tp_jump\"",
            "\"type\":\"velocity_anomaly\"", "\"vy\":[0.800,0.800,0.800]", "\"bound\":true");
        String signals = failed.substring(failed.indexOf("\"signals\":["), failed.indexOf("],\"metrics\""));

        // The failed batch goes back to the front of the queue and out with the next flush, 30 s on.
        backend.status = 200;
        backend.posts.clear();
        backend.await("/behavior", 40_000, signals);

        assertEquals(1, Session.HEARTBEATS_FAILED.get());
        assertEquals(0, Session.HEARTBEATS_SENT.get());
        HeartbeatThread.sendOne();
        assertEquals(1, Session.HEARTBEATS_SENT.get());
        backend.await("/heartbeat", 0, "\"uuid\":\"\",\"hwid\"", "\"username\":\"\",\"at\"");
    }
}
