package com.seldarix.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

/** The game stand-in started in a JVM of its own under the agent jar, as the launcher does. */
class GameRunIT {

    @Test
    void agentReportsTheGameAndFlushesPendingSignalsOnQuit() throws Exception {
        Harness backend = new Harness(0);
        String stubs = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("agent.jar") + "=http://127.0.0.1:" + backend.port,
                "-cp", stubs, Main.class.getName(), "--username", "Ste\"ve", "--uuid", "0b1c-77")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        PrintStream in = new PrintStream(game.getOutputStream(), true);

        String beat = backend.await("/heartbeat", 20_000, "\"uuid\":\"0b1c-77\"", "\"username\":\"Ste\\\"ve\"");
        long agentStart = System.currentTimeMillis() - 5_000; // the first heartbeat is sent 5 s in
        assertTrue(beat.matches(".*\"hwid\":\"[0-9a-f]{64}\".*\"loaded_classes\":[1-9].*"), beat);

        // The analyzer's first pass at 15 s finds nothing and restarts the 30 s batch interval, so
        // the jumps and the one aim snap that the passes at 20 and 25 s raise are still pending when
        // the game quits at 27 s. The snap stays in the sample window but is reported once.
        while (System.currentTimeMillis() < agentStart + 16_000) Thread.sleep(100);
        in.println("look 100 0");
        for (int k = 1; System.currentTimeMillis() < agentStart + 27_000; k++) {
            in.println("pos " + k * 20 + " 64 0");
            Thread.sleep(500);
        }
        assertTrue(backend.posts.stream().noneMatch(p -> p.startsWith("/behavior")), "flushed before quit");
        in.println("quit");
        assertTrue(game.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, game.exitValue());
        backend.await("/behavior", 1_000, "\"type\":\"tp_jump\"", "\"username\":\"Ste\\\"ve\"",
            "\"aim_snaps_total\":1,", "\"bound\":true");
    }
}
