package com.seldarix.anticheat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.client.main.Main;

/** A local receiver for the agent's POSTs, and the game stand-in played from a test. */
final class Harness {

    /** The port of the backend URL that the agent of the test JVM was given. */
    static final int AGENT_PORT = Integer.getInteger("backend.port");

    final List<String> posts = new CopyOnWriteArrayList<>(); // "path body"
    volatile int status = 200;
    final int port;

    Harness(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            posts.add(ex.getRequestURI().getPath() + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        this.port = server.getAddress().getPort();
    }

    /** Waits for a POST to path whose body holds every part, and returns its body. */
    String await(String path, long timeoutMs, String... parts) throws InterruptedException {
        Predicate<String> match = p -> p.startsWith(path + " ") && Arrays.stream(parts).allMatch(p::contains);
        assertTrue(waitUntil(timeoutMs, () -> posts.stream().anyMatch(match)),
            () -> "no " + path + " with " + Arrays.toString(parts) + " in " + posts);
        return posts.stream().filter(match).findFirst().get().substring(path.length() + 1);
    }

    static boolean waitUntil(long timeoutMs, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(100);
        }
        return true;
    }

    /** Starts the game stand-in in this JVM; what is printed to the stream is its input. */
    static PrintStream startGame() throws IOException {
        PipedInputStream in = new PipedInputStream();
        PrintStream lines = new PrintStream(new PipedOutputStream(in), true);
        System.setIn(in);
        Thread game = new Thread(() -> {
            try { Main.main(new String[0]); } catch (IOException ignored) {}
        }, "game");
        game.setDaemon(true);
        game.start();
        return lines;
    }

    /** Milliseconds since this JVM, and so the agent, started. */
    static long sinceStart() {
        return System.currentTimeMillis() - java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime();
    }
}
