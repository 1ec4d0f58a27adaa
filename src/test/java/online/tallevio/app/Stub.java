/*
 * Starts a stubs/server.py process with the given arguments and learns its port from the first
 * output line, which must read "listening on <port>". A daemon thread then appends every later
 * output line to requests. Tests build a stub, pass url() results to the code under test, and call
 * close() to destroy the process.
 */
package online.tallevio.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs one of the stubs/server.py servers on a free port for a test, and keeps its request log. */
final class Stub implements AutoCloseable {
    final int port;
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Process process;

    Stub(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("python3", "stubs/server.py"));
        command.addAll(List.of(args));
        // Standard error is merged into standard output, so startup errors show up in the
        // exception message below and later error lines land in requests.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("listening on ")) throw new IOException("stub did not start: " + first);
        // For a first line of "listening on 8123", this parses the port 8123.
        port = Integer.parseInt(first.substring("listening on ".length()).trim());
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) requests.add(line);
            } catch (IOException ignored) {
            }
        });
        // A daemon thread cannot keep the test JVM alive after close() has destroyed the process.
        reader.setDaemon(true);
        reader.start();
    }

    String url(String path) {
        return "http://localhost:" + port + path;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
