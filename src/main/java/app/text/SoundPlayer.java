/*
 * Keeps up to twelve realized media players in a static array filled in load order, and hands out
 * their slot numbers as sound ids. loadSound maps the file extension to a content type and checks
 * it against the device's supported types before building a player from asset bytes. play prepares
 * a player only as far as needed and starts it, stopAll stops and deallocates started players, and
 * releaseAll closes every player and frees all ids. A single instance comes from getInstance,
 * while the player array and its fill index are static.
 */
package app.text;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    /**
     * Copied into volume only when the single instance is created, so a change made after the
     * first getInstance call does not reach it. VolumeControl levels run from 0 to 100.
     */
    public static byte defaultVolume = 15;

    private final static byte MAX_PLAYERS = 12;
    private boolean  enabled;
    private byte volume;
    private static Player[] players = new Player[MAX_PLAYERS];
    /**
     * Index of the last filled slot, with -1 meaning none. Slots 0 to lastPlayerIndex are filled
     * in order and are only emptied together by releaseAll.
     */
    private static byte lastPlayerIndex = -1;
    static private SoundPlayer instance = null;
    /**
     * Queried once per instance; a null protocol asks for the content types over all protocols.
     */
    private String[] supportedTypes = Manager.getSupportedContentTypes(null);

    static public final SoundPlayer getInstance(){
        if(instance==null) instance=new SoundPlayer();
        return instance;
    }

    private SoundPlayer(){
        enabled=true;
        volume=defaultVolume;
    }

    private final boolean isTypeSupported(String contentType) {
        for (int i = 0, c = supportedTypes.length; i < c; i++) {
            if (contentType.equals(supportedTypes[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes everything from the last dot and lower-cases it, so "Jump.WAV" gives ".wav" and then
     * "audio/wav". For a path with no dot, lastIndexOf returns -1 and substring throws.
     */
    private static String contentTypeFor(String path) {
        String ext = path.substring(path.lastIndexOf('.')).toLowerCase();

        if (ext.equals(".mid")) return ("audio/midi");
        if (ext.equals(".wav")) return ("audio/wav");
        if (ext.equals(".amr")) return ("audio/amr");
        if (ext.equals(".mp3")) return ("audio/mp3");
        if (ext.equals(".mp4")) return ("audio/mp4");
        return null;
    }

    /**
     * Returns the slot id, or -1 for a null path, an unknown extension, a type the device lacks, a
     * player that fails to build, or a full table. With twelve slots taken, a thirteenth load
     * closes its new player and returns -1. A loop count of 1 plays the sound once per start.
     */
    public final byte loadSound(String path) {
        byte result = -1;
        if (path == null) {
            return result;
        }
        String contentType = contentTypeFor(path);
        if (contentType == null) {
            return result;
        }
        if (!isTypeSupported(contentType)) {
            return result;
        }
        Player p = createPlayer(path, contentType);
        if (p == null) {
            return result;
        }
        if (lastPlayerIndex < MAX_PLAYERS - 1) {
            lastPlayerIndex++;
            players[lastPlayerIndex] = p;
            players[lastPlayerIndex].setLoopCount(1);
            setVolume(p);
            result = lastPlayerIndex;
        } else {
            p.close();
        }
        return result;
    }

    /**
     * Returns a realized player or null. A failure while loading the bytes, creating the player or
     * realizing it closes any player already created and yields null.
     */
    private static Player createPlayer(String path, String contentType) {
        Player p = null;
        ByteArrayInputStream in = null;
        try {
            byte[] data = AssetStore.getInstance().loadBytes(path);
            in = new ByteArrayInputStream(data);
            p = Manager.createPlayer(in, contentType);

            p.realize();

        } catch (Exception e) {
            if (p != null) {
                p.close();
                p = null;
            }
        }
        return p;
    }

    /**
     * id must come from loadSound; the -1 it gives for a sound it could not load plays nothing.
     * Nothing plays while the player is disabled.
     */
    public final void play(byte id) {
        if (this.enabled && id >= 0) {
            startPlayer(players[id]);
        }
    }

    /**
     * Realizes and prefetches only as far as the current state still needs, then starts the
     * player. Exceptions are swallowed, so a sound that fails is silently not heard.
     */
    private static void startPlayer(Player p){
        if (p != null) {
            try {
                switch (p.getState()) {
                    case Player.UNREALIZED:
                        p.realize();
                        p.prefetch();
                        break;
                    case Player.REALIZED:
                        p.prefetch();
                        break;
                    default:
                        break;
                }
                p.start();
            }
            catch(Exception ex){};
       }
    }

    public final void stopAll() {
        for (byte i = 0; i < MAX_PLAYERS; i++) {
            stopPlayer(i);
        }
    }

    private static void stopPlayer(byte id) {
        if (id >= 0 && id < MAX_PLAYERS) {
            if (players[id] != null) {
                // Only a player in the STARTED state is touched. Stopping and deallocating it
                // moves it out of that state, which ends the loop.
                while (players[id].getState() == Player.STARTED) {
                    try {
                        players[id].stop();
                        players[id].deallocate();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Closes every filled slot and sets the index back to -1. Later loadSound calls reuse ids from
     * 0, so ids handed out earlier then point at new sounds or at empty slots.
     */
    public final void releaseAll() {
        for (int i = 0; i <= lastPlayerIndex; i++) {
            closePlayer(i);
        }
        lastPlayerIndex = -1;
    }

    private static void closePlayer(int id) {
        if (players[id] != null) {
            players[id].close();
            players[id] = null;
        }
    }

   /**
    * If the player has no VolumeControl, getControl gives null and the setLevel call throws; that
    * exception is swallowed and the player keeps its default level.
    */
   private void setVolume(Player p) {
        if (p == null) {
            return;
        }
        try {
            VolumeControl vc = (VolumeControl) p.getControl("javax.microedition.media.control.VolumeControl");
            vc.setLevel(volume);
        } catch (Exception ex) {
        }
    }

}
