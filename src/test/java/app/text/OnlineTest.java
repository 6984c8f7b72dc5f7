/*
 * Checks the highscores twice: with NetLink requests sent straight to a local ScoreServer, and
 * with the menu flows that register a nickname and show the tables. The tests run in name order
 * and share the server, the running game and the names registered: ANA from another device, BOB
 * from this one and CARLA from a third. Later tests therefore count rows that earlier ones
 * created. Mid.deviceId and Mid.userName are swapped to act as other devices and are restored
 * afterwards.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import scores.ScoreServer;
import z.playw.pureRally3d.Mid;

/** Online highscores against the stand-in score server, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    static GameCanvas game = Phone.start();
    static ScoreServer server = new ScoreServer();

    /**
     * Runs one NetLink on the calling thread, with a stream that already holds the request bytes.
     * The caller reads status and response after run returns.
     */
    static NetLink exchange(int kind, byte[] request) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(request);
        NetLink link = new NetLink(kind, bo);
        link.run();
        return link;
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // A space waits 1100 ms so the next press of the same key starts a new letter, and a
            // run of spaces waits only once. With the 2 and 6 keys of the multi-tap map, "2 66 2"
            // types A, then N, then A.
            if (i > 0 && keys.charAt(i) == keys.charAt(i - 1) && keys.charAt(i) == ' ') {
                continue;
            }
            if (keys.charAt(i) == ' ') {
                Phone.pause(1100);
            } else {
                Phone.press(keys.charAt(i));
            }
        }
    }

    @Test
    public void a_netLinkRegistersLooksUpAndScoresForEachKind() throws Exception {
        Mid.scoreUrl = "http://localhost:" + server.start(0) + "/scores";
        String device = Mid.deviceId;
        Mid.deviceId = "OTHER";
        // Kind 3 looks up this device and kind 2 registers a name. A first lookup gives 0, "ana"
        // registers with 0, and "A1" then gives 5. The lookup afterwards gives 4 with the name
        // stored upper-case.
        assertEquals(0, exchange(3, new byte[0]).status);
        assertEquals(0, exchange(2, "ana".getBytes()).status);
        assertEquals(5, exchange(2, "A1".getBytes()).status);
        NetLink link = exchange(3, new byte[0]);
        assertEquals(4, link.status);
        assertEquals("ANA", Mid.readString(link.response));
        Mid.userName = "ANA";
        // A score request built by hand: byte 1, the common header, byte 5, the device id, the
        // version string and the score 700. Kind 0 sends it, and the first byte of the reply
        // counts the rows.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeByte(1);
        NetLink.writeHeader(out);
        out.writeByte(5);
        out.write(Mid.toBytes(Mid.deviceId));
        out.write(Mid.toBytes("1.0.0"));
        out.writeInt(700);
        link = exchange(0, bo.toByteArray());
        assertEquals(0, link.status);
        assertEquals("one row", 1, link.response.read());
        Mid.deviceId = device;
        Mid.userName = "";
        assertEquals("another device may not send for ANA", 6, exchange(0, bo.toByteArray()).status);
    }

    @Test
    public void b_highscoresRegisterATypedNicknameAskingAgainWhenTaken() throws Exception {
        MenuTest.toMainMenu(game);
        MenuTest.choose(2);
        MenuTest.waitMenu(6);
        MenuTest.choose(0);
        assertEquals(GameCanvas.onlineStrings[2], new String(MenuTest.waitScreen().bodyChars));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game.menu != null && game.menu.mode == 3);
        type("2 66 2");
        assertEquals("ANA", GameCanvas.keyHandler.inputBuffer.toString());
        // ANA is taken by the other device, so sending it shows onlineStrings[10]. LEFT_SOFT there
        // returns to input mode 3 with an empty buffer: typing "22 666 22 2" gives BOBA, and one
        // RIGHT_SOFT leaves BOB.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.menu != null && new String(game.menu.bodyChars).equals(GameCanvas.onlineStrings[10]));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.menu != null && game.menu.mode == 3);
        type("22 666 22 2");
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("clear deletes", "BOB", GameCanvas.keyHandler.inputBuffer.toString());
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.waitMenu(7);
        assertEquals("BOB", Mid.userName);
        // The table holds ANA's 700 and BOB's entry. playerRank counts from 1, hence the minus
        // one.
        assertEquals(2, rows().length);
        Object mine = rows()[GameCanvas.playerRank - 1];
        assertEquals("BOB", mine.getClass().getField("name").get(mine));
    }

    @Test
    public void c_theFullTableListsEveryEntry() throws Exception {
        String device = Mid.deviceId;
        // Registers CARLA from a third device directly through NetLink, then restores this device
        // as BOB, so the full table, row 1 of menu 6, has three entries.
        Mid.deviceId = "THIRD";
        Mid.userName = "";
        exchange(2, "CARLA".getBytes());
        Mid.deviceId = device;
        Mid.userName = "BOB";
        Phone.press(Phone.RIGHT_SOFT);
        MenuTest.waitMenu(0);
        MenuTest.choose(2);
        MenuTest.waitMenu(6);
        MenuTest.choose(1);
        MenuTest.waitMenu(7);
        assertEquals(3, rows().length);
    }

    @Test
    public void ca_anEmptyTableShowsNoRows() throws Exception {
        // A loopback server on a free port answers every /scores request with the two bytes 0, 0,
        // which the game shows as a table of no rows. Both tables, rows 0 and 1, are opened
        // against it.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/scores", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write(new byte[] {0, 0});
            exchange.close();
        });
        empty.start();
        String url = Mid.scoreUrl;
        Mid.scoreUrl = "http://localhost:" + empty.getAddress().getPort() + "/scores";
        GameCanvas.playerRank = 6; // as an earlier, longer table left it
        for (int table = 0; table < 2; table++) {
            Phone.press(Phone.RIGHT_SOFT);
            MenuTest.waitMenu(0);
            MenuTest.choose(2);
            MenuTest.waitMenu(6);
            MenuTest.choose(table);
            MenuTest.waitMenu(7);
            assertEquals(0, rows().length);
            // A paint of each empty table must finish without throwing.
            game.paint(Image.createImage(240, 320).getGraphics());
        }
        empty.stop(0);
        Mid.scoreUrl = url;
    }

    /** GameCanvas's score table, as it read it. */
    private static Object[] rows() throws Exception {
        return (Object[]) GameCanvas.class.getField("scoreEntries").get(null);
    }

    @Test
    public void d_aServerThatFailsGivesAnErrorWithRetry() {
        // With the score server stopped the request fails, giving error mode 1 with a body that
        // ends in onlineStrings[14]. RIGHT_SOFT then goes back to menu 6.
        server.stop();
        Phone.press(Phone.RIGHT_SOFT);
        MenuTest.waitMenu(0);
        MenuTest.choose(2);
        MenuTest.waitMenu(6);
        MenuTest.choose(0);
        Phone.waitFor(() -> game.menu != null && game.menu.mode == 1);
        assertTrue(new String(game.menu.bodyChars).endsWith(GameCanvas.onlineStrings[14]));
        Phone.press(Phone.RIGHT_SOFT);
        MenuTest.waitMenu(6);
    }
}
