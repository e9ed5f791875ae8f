/*
 * Checks the tamper scans against the Instrumentation that premain stored in this JVM. The first
 * test loads one rogue class kind at a time and runs all three scans after each. The second waits
 * for a background pass to set the flag, then checks that a heartbeat reports it.
 */
package com.seldarix.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Order matters because classes loaded by the first test stay loaded for the second.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AntiTamperIT {

    @Test
    @Order(1)
    void eachScanFindsItsOwnKindAndACleanJvmNothing() throws Exception {
        Instrumentation inst = KvaAntiCheat.INSTRUMENTATION;
        List<Consumer<Instrumentation>> scans = List.of(AntiTamper::scanJnaLoaded,
            AntiTamper::scanUnknownTransformers, AntiTamper::scanSuspiciousNativeMethods);
        String[] kinds = {"com.sun.jna.Pointer", "rogue.Rogue$Transformer", "rogue.Rogue$NativeCall"};
        for (Consumer<Instrumentation> scan : scans) scan.accept(inst);
        assertEquals(false, Session.DETECTED, "clean JVM");
        // With kinds 0..i loaded, scans 0..i find theirs and the others still find nothing.
        for (int i = 0; i < kinds.length; i++) {
            // Passing false loads the class without running its static initializer; being loaded
            // is enough for getAllLoadedClasses to list it.
            Class.forName(kinds[i], false, getClass().getClassLoader());
            for (int j = 0; j < scans.size(); j++) {
                Session.DETECTED = false;
                scans.get(j).accept(inst);
                // Example: at i=1 the JNA and transformer kinds are loaded, so scans 0 and 1
                // expect true and scan 2 expects false.
                assertEquals(j <= i, Session.DETECTED, "scan " + j + " with " + kinds[i] + " loaded");
            }
        }
    }

    @Test
    @Order(2)
    void analyzerScansAndTheHeartbeatReportsDetected() throws Exception {
        Harness backend = new Harness(Harness.AGENT_PORT);
        Class.forName("rogue.Rogue$Transformer", false, getClass().getClassLoader());
        // Clearing the flag means only a scan after this point can make the wait succeed.
        Session.DETECTED = false;
        assertTrue(Harness.waitUntil(25_000, () -> Session.DETECTED), "analyzer scans from 15 s");
        HeartbeatThread.sendOne();
        backend.await("/heartbeat", 5_000, "\"detected\":true");
    }
}
