/*
 * Holds the paints, path and colors for drawing a shadow that fades from black at alpha 68 through
 * 20 to fully transparent. The gradient color and position arrays are static, so every instance
 * shares them.
 */
package shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPaints {

    public static final int[] sideColors = new int[3];
    public static final float[] sidePositions = new float[]{0, 0.5f, 1};

    public static final int[] cornerColors = new int[4];
    /**
     * Position 0 appears twice so the first two corner colors start at the same point.
     */
    public static final float[] cornerPositions = new float[]{0, 0, 0.5f, 1};

    public final Paint fillPaint;
    public final Paint cornerPaint;
    public final Paint startPaint;
    public final Path path;

    public int startColor;
    public int middleColor;
    public int endColor;

    public ShadowPaints() {
        this.path = new Path();

        this.startColor = ColorUtils.setAlphaComponent(Color.BLACK, 68);
        this.middleColor = ColorUtils.setAlphaComponent(Color.BLACK, 20);
        this.endColor = ColorUtils.setAlphaComponent(Color.BLACK, 0);

        this.fillPaint = new Paint(Paint.DITHER_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.startPaint = new Paint();
        this.startPaint.setColor(this.startColor);

        // Copies fillPaint's dither flag and FILL style at construction; later changes to
        // fillPaint do not carry over.
        this.cornerPaint = new Paint(this.fillPaint);
    }
}
