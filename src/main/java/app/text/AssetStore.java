/*
 * Reads named resources from the root of the application's jar, either as raw bytes or as a
 * decoded image, and reports a missing or unreadable resource as null instead of an exception. The
 * single instance is created lazily by getInstance, while getImage is static and needs no
 * instance.
 */
package app.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources from the jar by name.
 */
public final class AssetStore {

    private static AssetStore instance;

    private AssetStore() {
    }

    public static AssetStore getInstance() {
        // The first call creates the instance, and every later call returns that same one.
        if (instance == null) {
            instance = new AssetStore();
        }
        return instance;
    }

    /** The whole resource, or null when the jar does not hold it. */
    public byte[] loadBytes(String name) {
        // The leading slash makes the name absolute, so it is looked up from the jar root and not
        // relative to this class's package.
        InputStream in = AssetStore.class.getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1, so a resource of any size ends up
            // whole in out.
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** The image, or null when it cannot be read. */
    public static Image getImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            return null;
        }
    }
}
