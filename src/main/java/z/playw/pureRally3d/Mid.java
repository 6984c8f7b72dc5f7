/*
 * Starts the game and keeps its settings. startApp reads the application properties into static
 * fields, loads the config record, shows the canvas and hands the loop to a new thread. When
 * runGameLoop returns, the config is saved and the MIDlet ends. The static fields are shared with
 * the rest of the game, which can also use the record, string, XOR and Base64 helpers here.
 */
package z.playw.pureRally3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.text.GameCanvas;

/**
 * The MIDlet: reads the settings of this install from the application properties, keeps the
 * player's config in a record store, shows GameCanvas and runs its loop on a thread of its own.
 * The MIDlet ends when the loop returns.
 */
public final class Mid extends MIDlet implements Runnable {

    public static Mid instance;
    public static GameCanvas game;

    public static final String[] languageCodes = {"en", "es"};
    public static final short[] languageItems = {0, 1};
    public static final String[] languageNames = {"English", "Espa\u00f1ol"};
    public static final String[] languageTitles = {"LANGUAGE", "IDIOMA"};

    /** -1 until the player picks a language. */
    public static int language = -1;
    public static boolean soundEnabled = true;
    /** The pause menu's vibration setting. */
    public static boolean vibrationEnabled = true;
    public static boolean cheatsEnabled, onlineEnabled, moreGamesEnabled;
    public static String version = "", deviceId = "", purchaseCode = "", serviceUrl = "", scoreUrl = "";
    public static String userName = "", pendingName = "";

    /**
     * Name of the record store holding language, sound, user name and device id, in that order.
     */
    private static final String CONFIG = "config";
    private static final byte[] KEY = {0x01, 0x32, 0x5f, 0x5B, 0x73, 0x43, 0x5D, 0x65};
    private static final String BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    protected void startApp() {
        // startApp can run again after a pause; this guard stops a second canvas and loop thread
        // from being created.
        if (game != null) {
            return;
        }
        instance = this;
        version = property("MIDlet-Version");
        cheatsEnabled = "true".equals(property("Cheats"));
        onlineEnabled = "true".equals(property("Online"));
        moreGamesEnabled = "true".equals(property("More-Games"));
        purchaseCode = property("Purchase-Code");
        serviceUrl = property("Service-Url");
        scoreUrl = property("Score-Url");
        loadConfig();
        game = new GameCanvas();
        Display.getDisplay(this).setCurrent(game);
        // The loop runs on its own thread so that startApp can return.
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        saveConfig();
    }

    public void run() {
        game.runGameLoop();
        saveConfig();
        notifyDestroyed();
    }

    private String property(String name) {
        String value = getAppProperty(name);
        // Missing properties become empty strings, so the flag checks above are plain equals
        // calls.
        return value == null ? "" : value.trim();
    }

    private static void loadConfig() {
        try {
            // openRecord returns null when the store is missing, so the first read throws and the
            // catch below sets the default.
            DataInputStream in = openRecord(CONFIG);
            language = in.readByte();
            soundEnabled = in.readBoolean();
            userName = in.readUTF();
            deviceId = in.readUTF();
        } catch (Exception e) {
            language = -1;
        }
        // A missing or partly read record leaves deviceId empty. A new id is then made from the
        // clock in base 36 and saved at once, so later starts keep the same one.
        if (deviceId.length() == 0) {
            deviceId = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
            saveConfig();
        }
    }

    public static void saveConfig() {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            // The field order must match loadConfig. writeByte keeps the low 8 bits, so language
            // -1 is stored as 0xFF and readByte gives back -1.
            out.writeByte(language);
            out.writeBoolean(soundEnabled);
            out.writeUTF(userName);
            out.writeUTF(deviceId);
            saveRecord(CONFIG, bo);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The first record of the store, or null when there is none. */
    public static DataInputStream openRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Only record 1 is read; the store is closed in finally whether or not getRecord
                // succeeds.
                return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, including a missing store, gives null, so callers must check for it or
            // catch the failure.
            return null;
        }
    }

    /** Writes the data as the first record of the store, creating the store when needed. */
    public static void saveRecord(String name, ByteArrayOutputStream data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.toByteArray();
            // An empty store gets its first record added; otherwise record 1 is overwritten, so
            // the store keeps a single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A string as readString reads it: its length in two bytes, then its UTF-8 bytes. */
    public static byte[] toBytes(String text) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            // writeUTF writes the two-byte length first, matching readUTF in readString.
            new DataOutputStream(bo).writeUTF(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bo.toByteArray();
    }

    public static String readString(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    /** XORs the data with the portal's key, a new array. */
    public static byte[] encrypt(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats every KEY.length bytes; XOR is its own inverse, so running encrypt
            // on the result gives the data back.
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }

    /** Base64 with the URL-safe alphabet; the '=' padding only when padded is true. */
    public static String encode(byte[] data, boolean padded) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            // n is how many bytes this group has, 1 to 3; the missing low bytes stay 0.
            int n = Math.min(3, data.length - i);
            int bits = (data[i] & 0xFF) << 16;
            if (n > 1) {
                bits |= (data[i + 1] & 0xFF) << 8;
            }
            if (n > 2) {
                bits |= data[i + 2] & 0xFF;
            }
            for (int j = 0; j < 4; j++) {
                // A group of n bytes needs n + 1 characters: one byte gives 2 characters plus 2
                // '=' when padded, and three bytes give 4.
                if (j <= n) {
                    // j picks 6-bit fields from the top: bits 18 to 23 first, then from 12, 6 and
                    // 0.
                    sb.append(BASE64.charAt((bits >> (18 - 6 * j)) & 63));
                } else if (padded) {
                    sb.append('=');
                }
            }
        }
        return sb.toString();
    }
}
