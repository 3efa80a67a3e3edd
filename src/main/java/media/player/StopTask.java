/*
 * Runnable that stops the player, which rewinds it to 0; with resumeAfterStop set, play then
 * restarts it from the start.
 */
package media.player;

/**
 * Stops the player on its handler; playback starts again afterwards when resumeAfterStop is set.
 */
public final class StopTask implements Runnable {
    public final NativePlayer player;

    public StopTask(NativePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.stop();
        if (player.resumeAfterStop) {
            player.play();
        }
    }
}
