package com.seldarix.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Clicks fed to the game stand-in, whose swing and attack the agent's transformer hooks. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CombatIT {

    static Harness backend;
    static PrintStream game;

    @Test
    @Order(1)
    void fastFarFlawlessHitsRaiseAllThreeCombatSignals() throws Exception {
        backend = new Harness(Harness.AGENT_PORT);
        game = Harness.startGame();
        // Stops 2 s before the analyzer's first pass at 15 s, which flushes at once.
        while (Harness.sinceStart() < 13_000) {
            game.println("attack 5");
            Thread.sleep(20);
        }
        backend.await("/behavior", 10_000, "\"type\":\"flawless_combat\"", "\"type\":\"cps_high\"",
            "\"type\":\"reach_violation\",\"severity\":\"high\",\"meta\":{\"distance\":5.00}", "\"avg_cps_5s\"");
    }

    @Test
    @Order(2)
    void aFairFightRaisesNone() throws Exception {
        long before = Session.SIGNALS_TOTAL.get();
        // Three clicks a second, one in three a miss, reach 3, over the passes at 20 s and 25 s.
        for (int k = 0; Harness.sinceStart() < 27_000; k++) {
            game.println(k % 3 == 2 ? "miss" : "attack 3");
            Thread.sleep(333);
        }
        assertEquals(before, Session.SIGNALS_TOTAL.get());
    }
}
