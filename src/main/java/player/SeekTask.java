/*
 * Reads seekPosition when it runs, not when it is posted, so the latest value set before it runs
 * wins.
 */
package player;

import media.player.NativePlayer;

/**
 * Moves the player to its seekPosition; posted on the player's handler.
 */
public final class SeekTask implements Runnable {
    public final NativePlayer player;

    public SeekTask(NativePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.seek(player.seekPosition);
    }
}
