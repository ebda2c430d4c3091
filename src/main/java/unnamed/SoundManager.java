package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound at a time: 0 title music, 1 option confirm, 2-4 game effects. A sound the device
 * cannot play is skipped and the game goes on.
 */
public final class SoundManager {
    private Player player;
    private byte current = -1;

    /**
     * Opens and prefetches sound id, closing the one before.
     */
    public final void start(byte id) {
        reset();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
            player.prefetch();
            current = id;
        } catch (Exception e) {
            player = null;
        }
    }

    public final void play(byte id, int loops) {
        if (player == null || current != id) {
            start(id);
        }
        if (player != null) {
            try {
                player.setLoopCount(loops);
                player.start();
            } catch (Exception e) {}
        }
    }

    /**
     * Replays the last sound from where it stopped.
     */
    public final void play() {
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {}
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {}
        }
    }

    public final void pause() {
        stop();
    }

    public final void reset() {
        if (player != null) {
            player.close();
            player = null;
            current = -1;
        }
    }

    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
