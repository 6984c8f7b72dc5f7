/*
 * Sends one POST whose body is a kind byte, the device id's bytes and the caller's request bytes,
 * then keeps the whole reply. The caller runs it on a thread and afterwards reads status and
 * response. response is left positioned just past the status byte, so the payload is read from
 * there.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.pureRally3d.Mid;

/**
 * One exchange with the score server, run on a thread of its own. It posts the kind (0 scores,
 * 2 register a nickname, 3 look up this device's nickname), this device's id and the request
 * to the server's URL, a setting of the game. The answer's first byte is the status (0 done,
 * 1 to 6 as GameCanvas.handleStatus reads them); response holds the rest. A failed exchange
 * leaves status -1.
 */
public final class NetLink implements Runnable {

    /**
     * Static, so every exchange uses the value last copied from Mid.scoreUrl; run copies it again
     * each time.
     */
    private static String url;

    public final ByteArrayOutputStream request;
    public ByteArrayInputStream response;
    public HttpConnection connection;
    public int status = -1;
    private final int kind;

    public NetLink(int kind, ByteArrayOutputStream request) {
        this.kind = kind;
        this.request = request;
    }

    /** Takes the server's URL from the settings. */
    public static void init() {
        url = Mid.scoreUrl;
    }

    /** Who asks: the player's nickname. */
    public static void writeHeader(DataOutputStream out) throws IOException {
        // Writes the nickname's bytes with no length prefix or terminator added here.
        out.write(Mid.toBytes(Mid.userName));
    }

    public void run() {
        try {
            init();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // write(int) keeps only the low 8 bits, so the kind always takes exactly one byte.
            body.write(kind);
            body.write(Mid.toBytes(Mid.deviceId));
            body.write(request.toByteArray());
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.openOutputStream();
            out.write(body.toByteArray());
            out.close();
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // Reads the reply byte by byte to the end of the stream before the response code is
            // examined.
            for (int c; (c = in.read()) != -1;) {
                answer.write(c);
            }
            in.close();
            response = new ByteArrayInputStream(answer.toByteArray());
            // read() takes the first byte as the status, leaving only the rest in response. An
            // empty reply makes read return -1, the same value as a failure.
            status = connection.getResponseCode() == HttpConnection.HTTP_OK ? response.read() : -1;
        } catch (Exception e) {
            // Any exception, such as a network failure or an unusable URL, leaves status at -1.
            status = -1;
        }
    }
}
