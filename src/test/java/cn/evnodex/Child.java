/*
 * Starts a separate JVM that uses this JVM's java binary and class path, runs the given main
 * class, and drives it by writing lines to its console. A virtual thread reads the merged stdout
 * and stderr, echoes each line with the class's simple name as a prefix, and queues it. await and
 * screen consume that queue, and close stops the process. Because screen clears the queue, lines
 * not yet awaited are lost when it runs.
 */
package cn.evnodex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A client or server of the stand-ins in a JVM of its own (this class path and settings), driven through its console. */
public final class Child implements AutoCloseable {
    private final Process process;
    private final PrintWriter input;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();
    private int marks;

    public Child(String main, String... args) throws IOException {
        this(Map.of(), main, args);
    }

    /** The same with these environment variables added. */
    public Child(Map<String, String> env, String main, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        // These three system properties are passed on, so the child resolves hosts and trusts TLS
        // certificates the same way as the test JVM.
        for (String key : List.of("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"))
            command.add("-D" + key + "=" + System.getProperty(key));
        command.add(main);
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(env);
        process = builder.start();
        input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread.ofVirtual().start(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    // The prefix is the text after the last dot, so
                    // "mclink.stubs.launch.ClientLauncher" prints as "[ClientLauncher] …". A name
                    // without a dot is used whole.
                    System.out.println("[" + main.substring(main.lastIndexOf('.') + 1) + "] " + line);
                    output.add(line);
                }
            } catch (IOException ignored) {
            }
        });
    }

    public void send(String command) {
        input.println(command);
    }

    /** Waits for an output line that contains the text. */
    public String await(String text, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        // Math.max keeps the poll timeout from going negative. After the deadline, poll still
        // returns any line already queued and only yields null once the queue is empty.
        for (String line; (line = output.poll(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS)) != null; )
            if (line.contains(text)) return line;
        throw new AssertionError("no output containing \"" + text + "\"");
    }

    /** A client's current screen, printed again until it shows the text (within 30 s). */
    public String screen(String text) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        String frame = "";
        while (System.nanoTime() < end) {
            // Each call gets a new mark ("-- frame 3 --" on the third call), so an echo left over
            // from an earlier frame cannot end this one.
            String mark = "-- frame " + ++marks + " --";
            output.clear();
            send("screen");
            send("echo " + mark);
            StringBuilder lines = new StringBuilder();
            // await("") matches any line, so each line up to the echoed mark becomes part of the
            // frame. The loop fails if the child is silent for 10 s.
            for (String line; !(line = await("", Duration.ofSeconds(10))).equals(mark); ) lines.append(line).append('\n');
            frame = lines.toString();
            if (frame.contains(text)) return frame;
            Thread.sleep(200);
        }
        throw new AssertionError("screen never showed \"" + text + "\":\n" + frame);
    }

    @Override
    public void close() throws InterruptedException {
        // Both quit and stop are sent. If the process has not exited within 20 s, it is killed and
        // waited for.
        send("quit");
        send("stop");
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }
}
