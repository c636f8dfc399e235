import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the game's online score server, which can't be had: a plain HTTP server on this machine that
 * answers game.NetRequest. Players and scores are kept in memory only.
 * Run: java stubs/ScoreServer.java [port]   (8765 by default, the port of src/main/jad/game.jad)
 *
 * A request is POSTed as its type byte and what GameCanvas wrote; the answer is a result byte and its data.
 * A string is a length byte and its UTF-8 bytes (z.playw.sh.Mid.readString and toBytes).
 *   3 register                      -> 4 and a new player code (string)
 *   2 log in: the code's bytes      -> 0 when the code is known, else 5
 *   0 submit: table (byte), player code (string), play time (long), plays, new games and continues (int),
 *     5, client name and version (string), score and levels open (int)
 *                                   -> 2 when the code is unknown, else 0 and the table's ranking: the row count
 *                                      (byte), the player count (int), and per row its rank (int), title (string),
 *                                      code (3 bytes), score (long) and levels open (int)
 *   anything else                   -> 1
 */
public class ScoreServer {
    static final int TOP = 10;
    static final Set<String> players = new HashSet<>();
    // per table, per player code: the best score and the levels open then
    static final Map<Integer, Map<String, long[]>> tables = new HashMap<>();
    static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            try {
                answer = answer(new DataInputStream(exchange.getRequestBody()));
            } catch (IOException e) {
                answer = new byte[]{1};
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("score server listening on port " + port);
    }

    static synchronized byte[] answer(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int type = in.read();
        if (type == 3) {
            String code;
            do {
                code = "";
                for (int i = 0; i < 3; i++) {
                    code += (char) ('A' + random.nextInt(26));
                }
            } while (!players.add(code));
            System.out.println("register " + code);
            out.writeByte(4);
            writeString(out, code);
        } else if (type == 2) {
            String code = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("login " + code + (players.contains(code) ? "" : " unknown"));
            out.writeByte(players.contains(code) ? 0 : 5);
        } else if (type == 0) {
            int table = in.readByte();
            String code = readString(in);
            String stats = "time " + in.readLong() + " plays " + in.readInt() + " new games " + in.readInt() + " continues " + in.readInt();
            in.readByte();
            String client = readString(in) + " " + readString(in);
            int score = in.readInt();
            int levels = in.readInt();
            System.out.println("submit table " + table + " code " + code + " score " + score + " levels " + levels + " " + stats + " from " + client);
            if (!players.contains(code)) {
                out.writeByte(2);
            } else {
                Map<String, long[]> scores = tables.computeIfAbsent(table, t -> new HashMap<>());
                long[] best = scores.get(code);
                if (best == null || score > best[0]) {
                    scores.put(code, new long[]{score, levels});
                }
                out.writeByte(0);
                writeRanking(out, scores, code);
            }
        } else {
            out.writeByte(1);
        }
        return bytes.toByteArray();
    }

    /** The top rows, and the player's own row when it is below them. */
    static void writeRanking(DataOutputStream out, Map<String, long[]> scores, String code) throws IOException {
        List<String> ranked = new ArrayList<>(scores.keySet());
        ranked.sort((a, b) -> Long.compare(scores.get(b)[0], scores.get(a)[0]));
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < ranked.size() && i < TOP; i++) {
            rows.add(i);
        }
        if (ranked.indexOf(code) >= TOP) {
            rows.add(ranked.indexOf(code));
        }
        out.writeByte(rows.size());
        out.writeInt(ranked.size());
        for (int i : rows) {
            long[] entry = scores.get(ranked.get(i));
            out.writeInt(i + 1);
            writeString(out, "LEVEL " + entry[1]);
            out.write(ranked.get(i).getBytes(StandardCharsets.UTF_8));
            out.writeLong(entry[0]);
            out.writeInt((int) entry[1]);
        }
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeByte(bytes.length);
        out.write(bytes);
    }
}
