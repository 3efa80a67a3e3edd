/*
 * Three playback speed factors, each with the label shown to the user.
 */
package app.movie.core;

public enum PlaybackSpeed {
    x025(0.25f, "×1/4"),
    x05(0.5f, "×1/2"),
    x2(2f, "×2");
    public final float multiplier;
    public final String label;

    PlaybackSpeed(float multiplier, String label) {
        this.multiplier = multiplier;
        this.label = label;
    }

    /**
     * Matches within 0.0001 to absorb float rounding: 0.5f returns x05, while 1.0f matches nothing
     * and returns null.
     */
    public static PlaybackSpeed fromMultiplier(float multiplier) {
        for (PlaybackSpeed value : values()) {
            if (Math.abs(value.multiplier - multiplier) < 0.0001f)
                return value;
        }
        return null;
    }

}
