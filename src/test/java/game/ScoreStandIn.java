/*
 * Runs ScoreServer.java as a child JVM on a free port and collects its output lines in log. It
 * talks to that server over HTTP in the byte format ScoreServer.answer reads. Call start before
 * register, submit or logged. Stop ends the process and clears log, so a later start on the same
 * port waits for a fresh startup line. Server lines such as "register ABC" or "submit table ..."
 * let tests check what the game sent through logged.
 */
package game;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs the score server stand-in (stubs/ScoreServer.java) on a free port, and talks to it as another phone would. */
final class ScoreStandIn {
    final int port;
    /**
     * Synchronized because the reader thread adds lines while test code reads them.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private Process process;

    ScoreStandIn() throws IOException {
        // Binding port 0 makes the system choose a free port; the socket is closed at once so the
        // child process can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    String url() {
        return "http://localhost:" + port + "/scores";
    }

    void start() throws IOException {
        // The relative path needs the project root as working directory. Merging stderr into
        // stdout lets one reader drain all output, so the child cannot block on a full pipe.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    log.add(line);
                }
            } catch (IOException e) {
                // the stand-in has stopped
            }
        });
        // Daemon, so a reader still blocked on a live process does not keep the test JVM running.
        reader.setDaemon(true);
        reader.start();
        Game.waitFor("the score server", () -> log.stream().anyMatch(line -> line.contains("listening on port " + port)));
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
        log.clear();
    }

    boolean logged(String text) {
        // Streaming over a synchronized list is not atomic, so the list's own lock is held to keep
        // the reader from adding mid-scan.
        synchronized (log) {
            return log.stream().anyMatch(line -> line.contains(text));
        }
    }

    private DataInputStream post(byte[] request) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url()).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(request);
        }
        return new DataInputStream(http.getInputStream());
    }

    /** Registers another player and returns its code. */
    String register() throws IOException {
        // Type byte 3 is register; the answer is a result byte (4), then a length byte and the new
        // code's UTF-8 bytes.
        DataInputStream in = post(new byte[]{3});
        in.readByte();
        byte[] code = new byte[in.readByte()];
        in.readFully(code);
        return new String(code, "UTF-8");
    }

    /** Another player's score in a table. */
    void submit(int table, String code, int score) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fields follow ScoreServer's submit order: type 0, table, the code as a length byte
        // plus one byte per char, and a zero play time and three zero counters. Then come the byte
        // 5, client name "x" and version "1" as strings, the score, and 1 level open.
        out.writeByte(0);
        out.writeByte(table);
        out.writeByte(code.length());
        out.writeBytes(code);
        out.writeLong(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(5);
        out.writeByte(1);
        out.writeBytes("x");
        out.writeByte(1);
        out.writeBytes("1");
        out.writeInt(score);
        out.writeInt(1);
        // Only the result byte is read: 0 for a known code, 2 for an unknown one; the ranking that
        // may follow is ignored.
        post(bytes.toByteArray()).readByte();
    }
}
