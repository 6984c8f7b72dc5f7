/*
 * Stand-in for the game's score server, which can't be had: a small HTTP server on this machine's
 * loopback that keeps the nicknames of each device and the players' points in memory, and
 * answers NetLink's requests as GameCanvas reads them. Start it with
 * "java -cp target/classes scores.ScoreServer [port]" (8765 by default, the port in game.jad).
 */
package scores;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves /scores on the loopback over HTTP and keeps device nicknames and player points only in
 * memory, so they are lost when it stops. handle reads the whole request body and passes it to
 * answer, which is synchronized so the shared maps see one request at a time. The first byte picks
 * a name lookup for the device (3), a registration (2) or a table request (0), and each reply
 * starts with a status byte. A name must be registered to the device before its points are
 * accepted. Malformed requests get ERROR with code 1, and unknown kinds get code 2.
 */
public final class ScoreServer implements HttpHandler {

    /** Statuses the game reads. */
    static final int OK = 0, NAME_TAKEN = 2, REGISTERED = 4, BAD_NAME = 5, ERROR = 6;

    private final Map<String, String> names = new HashMap<String, String>();
    private final Map<String, Player> players = new HashMap<String, Player>();
    private HttpServer server;

    static final class Player {
        final String name;
        int points, sent;
        String code = "   ";

        Player(String name) {
            this.name = name;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new ScoreServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("score server on http://localhost:" + port + "/scores");
    }

    /** Starts listening on the loopback; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scores", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        for (int c; (c = body.read()) != -1;) {
            request.write(c);
        }
        byte[] answer = answer(request.toByteArray());
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    synchronized byte[] answer(byte[] request) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        try {
            int kind = in.readByte();
            String device = in.readUTF();
            if (kind == 3) {
                String name = names.get(device);
                out.writeByte(name == null ? OK : REGISTERED);
                if (name != null) {
                    out.writeUTF(name);
                }
            } else if (kind == 2) {
                register(device, new String(rest(in), "UTF-8").trim().toUpperCase(), out);
            } else if (kind == 0) {
                scores(device, in, out);
            } else {
                out.writeByte(ERROR);
                out.writeByte(2);
            }
        } catch (IOException e) {
            bo.reset();
            out.writeByte(ERROR);
            out.writeByte(1);
        }
        return bo.toByteArray();
    }

    private void register(String device, String name, DataOutputStream out) throws IOException {
        if (name.length() < 3 || name.length() > 14 || !letters(name)) {
            out.writeByte(BAD_NAME);
        } else if (players.containsKey(name) && !name.equals(names.get(device))) {
            out.writeByte(NAME_TAKEN);
        } else {
            names.put(device, name);
            if (!players.containsKey(name)) {
                players.put(name, new Player(name));
            }
            out.writeByte(OK);
        }
    }

    /** A table request: 1 the top of the table, 3 all of it; the points it carries are added. */
    private void scores(String device, DataInputStream in, DataOutputStream out) throws IOException {
        int type = in.readByte();
        String name = in.readUTF();
        in.readByte();
        in.readUTF();
        String version = in.readUTF();
        int points = in.readInt();
        Player player = players.get(name);
        if (player == null || !name.equals(names.get(device))) {
            out.writeByte(ERROR);
            out.writeByte(3);
            return;
        }
        player.points += points / 100;
        player.sent++;
        player.code = (version + "   ").substring(0, 3);

        List<Player> table = new ArrayList<Player>(players.values());
        Collections.sort(table, (a, b) -> b.points != a.points ? b.points - a.points : a.name.compareTo(b.name));
        int rank = table.indexOf(player) + 1;
        List<Player> rows = table;
        if (type != 3) {
            rows = new ArrayList<Player>(table.subList(0, Math.min(table.size(), rank == 5 ? 6 : 5)));
            if (rank > 5) {
                rows.add(player);
            }
        }
        rows = rows.subList(0, Math.min(rows.size(), 127));
        out.writeByte(OK);
        out.writeByte(rows.size());
        out.writeInt(rank);
        for (Player p : rows) {
            out.writeInt(p.points);
            out.writeUTF(p.name);
            out.write(p.code.getBytes("UTF-8"), 0, 3);
            out.writeInt(p.sent);
        }
    }

    private static byte[] rest(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            bo.write(c);
        }
        return bo.toByteArray();
    }

    private static boolean letters(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isLetter(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
