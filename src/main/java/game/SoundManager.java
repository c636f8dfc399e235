/*
 * Keeps the bytes of each loaded MIDI track in a list and plays one at a time. play always stops
 * and closes the current player before it builds a new one from the chosen track's bytes.
 */
package game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;

/**
 * Plays the game's MIDI tracks through JSR-135, one at a time.
 */
public final class SoundManager {
    private static SoundManager instance;
    private Vector tracks = new Vector();
    // the track playing, null when stopped
    javax.microedition.media.Player player;

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public int load(String name) {
        tracks.addElement(ResourceTable.getInstance().getBytes(name));
        // The index is the track's place in load order, starting at 0, and play takes it.
        return tracks.size() - 1;
    }

    public void play(int track) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) tracks.elementAt(track)), "audio/midi");
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a player that was made but failed to start.
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // the track had ended
            }
            player.close();
            player = null;
        }
    }
}
