/*
 * Starts the platform server from stubs/PlatformServer.java in a child JVM, reads the two ports it
 * prints, and then collects every later output line on a daemon thread. Tests drive it by typing
 * lines into its standard input and by searching the collected output. That output holds the
 * server's whole history, so a search can match a line left by an earlier test. idleUntil is the
 * shared wait loop, and it also runs the main looper's posted callbacks.
 */
package com.norriria.usrcck;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The stand-in platform server of stubs/, run in its own process on free ports.
 */
public final class StandInServer {
    public final int tcpPort;
    public final int httpPort;
    private final Process process;
    private final List<String> output = new CopyOnWriteArrayList<>();

    public StandInServer(String appId) throws IOException {
        // Port arguments of 0 let the server pick free ports; the merged error stream keeps error
        // text in the same stream as the port lines.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PlatformServer.java", "0", "0", appId).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the first two lines arrive; if the process exits first, readLine returns
        // null and the constructor throws.
        tcpPort = Integer.parseInt(reader.readLine().replace("TCP port ", ""));
        httpPort = Integer.parseInt(reader.readLine().replace("HTTP port ", ""));
        Thread collector = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    // CopyOnWriteArrayList lets await and count iterate while this thread appends.
                    output.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so this reader never keeps the JVM alive after the tests.
        collector.setDaemon(true);
        collector.start();
    }

    /**
     * Types a line on the server's standard input, which it pushes to every client.
     */
    public void push(String line) throws IOException {
        OutputStream input = process.getOutputStream();
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        // Without the flush the line can stay buffered and never reach the server.
        input.flush();
    }

    /**
     * Waits for a line of the server's output that holds text, and returns it.
     */
    public String await(String text) {
        String[] found = new String[1];
        idleUntil(() -> {
            // Returns the earliest matching line in the history, not the newest.
            for (String line : output) {
                if (line.contains(text)) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public long count(String text) {
        return output.stream().filter(line -> line.contains(text)).count();
    }

    public void close() {
        process.destroy();
    }

    /**
     * Runs the main looper's posted work until the condition holds, for ten seconds at most.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Robolectric holds main-looper work until it is idled, so callbacks posted by
            // background threads run only here, on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so it gets at least one check; fail
            // throws AssertionError after about ten seconds.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep lets socket and HTTP threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
