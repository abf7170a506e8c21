/*
 * Plays short audio clips through the MIDP media API, one at a time. loadClips reads every clip
 * from the resource /s into memory once; play wraps a clip's bytes in a stream, builds an audio
 * MIME type from the clip's type byte and starts a Player, after stopping any previous one. The
 * stored volume is applied when a clip starts and again by the shared listener instance whenever a
 * started Player reports an event.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    /**
     * Indexed by a clip's type byte; play prefixes the entry with audio/ to form the MIME type.
     */
    private static String[] mimeSubtypes = {"midi", "x-wav", "mpeg", "amr", "x-tone-seq", "x-smaf", "x-mid"};
    private static VolumeControl volumeControl;
    private static byte[][] clips;
    private static byte[] clipTypes;
    private static Player currentPlayer;
    /**
     * Index of the clip now playing, -1 when none; stop always resets it.
     */
    private static int currentClip = -1;
    private static byte volume = 50;
    /**
     * The single listener registered on every Player that play creates.
     */
    private static SoundPlayer instance = new SoundPlayer();

    /**
     * Resource layout: an unsigned byte count, then for each clip a type byte, an unsigned short
     * length and that many bytes. Any exception ends loading silently, leaving clips null if the
     * count was never read, or with the failing clip and those after it unset or incomplete.
     */
    public static void loadClips() {
        try {
            DataInputStream stream;
            int count;
            clips = new byte[count = (stream = new DataInputStream(Main.openResource("/s"))).readUnsignedByte()][];
            clipTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                clipTypes[i] = stream.readByte();
                clips[i] = new byte[stream.readUnsignedShort()];
                stream.readFully(clips[i]);
            }
            stream.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Index -1 stops the current clip and does nothing when none plays; any index of 3 or more
     * returns before stopping anything. Example: play(-1, 1) while clip 1 plays passes both
     * checks, stops it and returns.
     */
    public static void play(int index, int loopCount) {
        if (index == -1 && currentClip == -1) {
            return;
        }
        if (index >= 3) {
            return;
        }
        // Only one Player is kept, so the previous one is stopped and closed before a new one is
        // created.
        stop();
        if (index < 0) {
            return;
        }
        byte[] data = clips[index];
        String mime = new StringBuffer().append("audio/").append(mimeSubtypes[clipTypes[index]]).toString();
        InputStream stream = new ByteArrayInputStream(data, 0, data.length);
        Player player = null;
        try {
            player = Manager.createPlayer(stream, mime);
            stream.close();
            player.realize();
            player.prefetch();
            player.addPlayerListener(instance);
            // wait until the player reports PREFETCHED
            while (player.getState() != Player.PREFETCHED) {
            }
            // Loop count and volume are set before start, and the volume is set again after it.
            player.setLoopCount(loopCount);
            (volumeControl = (VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            player.start();
            (volumeControl = (VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            // Recorded only once start succeeds; on any exception the new player is closed and
            // currentClip stays -1 from the stop above.
            currentPlayer = player;
            currentClip = index;
        } catch (Exception e) {
            if (player != null) {
                player.close();
            }
            return;
        }
    }

    /**
     * Errors from stopping are ignored so the player is still deallocated and closed.
     */
    public static void stop() {
        if (currentClip >= 0 && currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
            }
            currentPlayer.deallocate();
            currentPlayer.close();
            currentPlayer = null;
        }
        currentClip = -1;
    }

    /**
     * Stored for later clips and applied at once to the control of the current player, if there is
     * one.
     */
    public static void setVolume(int level) {
        volume = (byte) level;
        if (currentPlayer != null && volumeControl != null) {
            volumeControl.setLevel(level);
        }
    }

    public static byte getVolume() {
        return volume;
    }

    /**
     * Reapplies the stored volume on every event received while the player is started.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (player.getState() == Player.STARTED) {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        }
    }
}
