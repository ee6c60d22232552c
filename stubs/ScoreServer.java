/*
 * Stand-in for the game's score server, not the real one: it lets MainCanvas.sendRequest and
 * MainCanvas.openResponse run against this machine. It keeps the submissions in memory, one entry
 * each with a new id, per tag, and answers a board request with the entries ordered by score,
 * highest first, and the requesting nickname's rank.
 * Start: java stubs/ScoreServer.java [port]   (loopback only, default port 8080)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    record Entry(int id, String name, int score, String extra) {
    }

    static final Map<String, List<Entry>> boards = new HashMap<>();
    static int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server on http://localhost:" + port + "/");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            String op = in.readUTF();
            String tag = in.readUTF();
            List<Entry> board = boards.computeIfAbsent(tag, t -> new ArrayList<>());
            if (op.equals("submit")) {
                int score = in.readInt();
                String extra = in.readUTF();
                board.add(new Entry(nextId++, readFields(in).getOrDefault("nickname", ""), score, extra));
                board.sort((a, b) -> Integer.compare(b.score(), a.score()));
            } else {
                int start = in.readInt();
                int count = in.readInt();
                String nickname = readFields(in).get("nickname");
                int rank = 0;
                while (rank < board.size() && !board.get(rank).name().equals(nickname)) {
                    rank++;
                }
                List<Entry> page = board.subList(Math.min(start, board.size()), Math.min(start + count, board.size()));
                DataOutputStream out = new DataOutputStream(answer);
                out.writeUTF(tag);
                out.writeInt(board.size());
                out.writeInt(rank < board.size() ? rank + 1 : 0);
                out.writeInt(start);
                out.writeInt(page.size());
                for (Entry e : page) {
                    out.writeInt(e.id());
                    out.writeUTF(e.name());
                    out.writeInt(e.score());
                    out.writeUTF(e.extra());
                }
            }
        } catch (IOException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, answer.size() == 0 ? -1 : answer.size());
        exchange.getResponseBody().write(answer.toByteArray());
        exchange.close();
    }

    static Map<String, String> readFields(DataInputStream in) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (int n = in.readInt(); n > 0; n--) {
            fields.put(in.readUTF(), in.readUTF());
        }
        return fields;
    }
}
