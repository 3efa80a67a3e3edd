/*
 * Lets the user pick a start and an end on a horizontal track by dragging two handles, with a
 * stretched nine-patch bar drawn between them and time labels shown during a drag. Positions are
 * fractions of the track, leftProgress and rightProgress, which the setters keep ordered within 0
 * to 1; multiplying by timeMax turns them into times. onTouchEvent picks a handle on ACTION_DOWN,
 * moves it by the finger's delta on ACTION_MOVE and reports both times to the listener on
 * ACTION_UP. Hit testing reads trackWidth, which onDraw computes, so it relies on an earlier draw.
 */
package jp.co.draratro.imagingedgemobile.movie.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jp.co.draratro.imagingedgemobile.movie.R;

import app.movie.core.MediaUtils;
import app.movie.core.SdkVersion;

/**
 * Widget layout for setting trimming range
 */
public class SelectTrimRangeView extends View {

    /**
     * Null when the context given to the constructor or to setEventListener does not implement
     * TrimRangeListener; every callback is then skipped.
     */
    public TrimRangeListener    listener;

    /**
     * Replaced in the constructor by a mirrored copy, so the two handles face each other.
     */
    public Bitmap               leftHandle;
    public Bitmap               rightHandle;
    /**
     * Stretched in onDraw to fill the gap between the handles.
     */
    public NinePatchDrawable    rangeDrawable;
    public Paint                fillPaint;
    public Paint                textPaint;
    public int                  rangeColor;
    public int                  handleColor;
    /**
     * Turns fractions into times, e.g. 0.25 × 8000 gives 2000; it is 0 until setTimeMax is called,
     * which makes every time 0.
     */
    public int                  timeMax;
    /**
     * 0 for no handle, 1 for left, 2 for right; set on ACTION_DOWN, reset on release or cancel,
     * and read by onDraw to order the labels.
     */
    public int                  dragHandle;
    /**
     * X of the last handled event; each ACTION_MOVE measures from it and then moves it, so
     * movement is applied incrementally.
     */
    public float                touchDownX;
    /**
     * Fractions of trackWidth; the setters keep 0 <= left <= right <= 1.
     */
    public float                leftProgress  = 0;
    public float                rightProgress = 1;
    /**
     * Taken once in the constructor as the view's on-screen y plus trackPadding; handles, bar,
     * labels and hit boxes are all placed from it.
     */
    public int                  trackTop;
    /**
     * Recomputed in every onDraw; onTouchEvent divides by it and scales the hit boxes with it.
     */
    public int                  trackWidth;
    public int                  trackPadding;
    public int                  strokeWidth;
    public int                  handleMargin;
    public int                  touchSlop;
    public boolean              labelVisible  = false;
    public final ArrayList<Rect> exclusionRects = new ArrayList<>();

    /**
     * Hides the labels and redraws; posted one second after a drag ends and removed when a new
     * drag starts.
     */
    private class LabelResetTask implements Runnable {
        @Override
        public final void run() {
            labelVisible = false;
            invalidate();
        }
    }

    /**
     * One shared instance, so removeCallbacks cancels the same runnable that postDelayed queued.
     */
    public final LabelResetTask resetLabelTask = new LabelResetTask();

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public SelectTrimRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.attrIds, 0, 0);
        strokeWidth = Math.round(getResources().getDimension(R.dimen.SeekBar_strokeWidth));
        handleMargin = Math.round(getResources().getDimension(R.dimen.SeekBar_OVAL));
        trackPadding = Math.round(getResources().getDimension(R.dimen.SeekBar_PAD_TOP));
        final var location = new int[2];
        getLocationOnScreen(location);
        trackTop = location[1] + trackPadding;
        touchSlop = Math.round(getResources().getDimension(R.dimen.minimumTouchTarget));
        handleColor = context.getColor(R.color.iconButtonColor);
        rangeColor = style.getColor(R.styleable.SeekBar_rangeLineColor, context.getColor(R.color.trackPrimary));
        // Both handles come from the same attribute and default, so their widths match, and onDraw
        // uses either width for both.
        leftHandle = BitmapFactory.decodeResource(context.getResources()
                , style.getResourceId(R.styleable.SeekBar_leftHandleImage, R.drawable.ic_s_trimming_handle));
        rightHandle = BitmapFactory.decodeResource(context.getResources()
                , style.getResourceId(R.styleable.SeekBar_leftHandleImage, R.drawable.ic_s_trimming_handle));

        // The chunk supplies the stretch regions, letting the shadow scale to any bar width; the
        // empty Rect gives no padding.
        final var dragerShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.drag_shadow);
        final var shadowChunk = dragerShadow.getNinePatchChunk();
        rangeDrawable = new NinePatchDrawable(context.getResources(), dragerShadow, shadowChunk, new Rect(), null);

        final var matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        leftHandle = Bitmap.createBitmap(leftHandle, 0, 0, leftHandle.getWidth(), leftHandle.getHeight(), matrix, false);
        int labelTextColor = style.getColor(R.styleable.SeekBar_labelTextColor, rangeColor);
        // All attribute reads come before this point, because the TypedArray must not be used
        // after it is recycled.
        style.recycle();
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimension(R.dimen.txtSizeLabel));
        textPaint.setColor(labelTextColor);
        textPaint.setStyle(Paint.Style.FILL);
        if (context instanceof TrimRangeListener) {
            listener = (TrimRangeListener) context;
        } else {
            listener = null;
        }
    }

    /**
     * Draws both time labels on one baseline above the track. With isLeftFirst, which onDraw
     * passes while the left handle is dragged, the right label is placed first and the left label
     * is kept from running past its start; otherwise the left label is placed first and the right
     * label is kept to its right. Either way, the dragged handle's label is the one that gives
     * way.
     */
    public final void drawLabels(boolean isLeftFirst, float leftOffset, float rightOffset, Canvas canvas) {
        final var fontMetrics = textPaint.getFontMetrics();
        final var fontSpacing = fontMetrics.bottom - fontMetrics.leading;
        final float baseline = trackTop - fontSpacing;

        if (isLeftFirst) {
            final var timeRight = MediaUtils.formatDuration((int) (rightProgress * timeMax));
            final var textWidthRight = textPaint.measureText(timeRight);
            final var offsetRight = rightOffset + rightHandle.getWidth();
            float rightLabelX;
            // The label's right edge lines up with the right handle's right edge; if that would
            // start it left of x 0, the next line's expression reduces to 0, e.g. offsetRight 30
            // and width 50 give 30 - 50 + 20 = 0.
            if (offsetRight < textWidthRight) {
                rightLabelX = offsetRight - textWidthRight + (textWidthRight - offsetRight);
                canvas.drawText(timeRight, rightLabelX, baseline, textPaint);
            } else {
                rightLabelX = offsetRight - textWidthRight;
                canvas.drawText(timeRight, rightLabelX, baseline, textPaint);
            }
            final var timeLeft = MediaUtils.formatDuration((int) (leftProgress * timeMax));
            final var textWidthLeft = textPaint.measureText(timeLeft);
            final float leftLabelX;
            // trackWidth plus two handle widths is the view width, so this is the room from the
            // left handle's left edge to the view's right edge.
            var controlRightSpaceX = trackWidth +leftHandle.getWidth()*2 - leftOffset;
            if (controlRightSpaceX < textWidthLeft) {
                // Here leftLabelX is the label's right end, moved onto the view's right edge.
                leftLabelX = leftOffset - (textWidthLeft - controlRightSpaceX) + textWidthLeft;
                // The ternary picks the smaller of leftLabelX and rightLabelX, so the label ends
                // no later than where the right label begins, e.g. an end of 260 against 230 draws
                // a 60-wide text from 170.
                canvas.drawText(timeLeft, (rightLabelX<leftLabelX ? leftLabelX-(leftLabelX-rightLabelX) : leftLabelX) - textWidthLeft, baseline, textPaint);
            } else {
                leftLabelX = leftOffset + textWidthLeft;
                canvas.drawText(timeLeft, (rightLabelX<leftLabelX ? leftLabelX-(leftLabelX-rightLabelX) : leftLabelX) - textWidthLeft, baseline, textPaint);
            }
        } else {
            final var timeLeft = MediaUtils.formatDuration((int) (leftProgress * timeMax));
            final var textWidthLeft = textPaint.measureText(timeLeft);
            final float leftLabelEnd;

            var controlRightSpaceX = trackWidth +leftHandle.getWidth()*2 - leftOffset;
            // The same edge clamp applies here. leftLabelEnd becomes the left label's right edge
            // and is the lower bound for the right label's x.
            if (controlRightSpaceX < textWidthLeft) {
                final var leftLabelX = leftOffset - (textWidthLeft - controlRightSpaceX);
                leftLabelEnd = textWidthLeft + leftLabelX;
                canvas.drawText(timeLeft, leftLabelX, baseline, textPaint);
            } else {
                leftLabelEnd = textWidthLeft + leftOffset;
                canvas.drawText(timeLeft, leftOffset, baseline, textPaint);
            }

            final var timeRight = MediaUtils.formatDuration((int) (rightProgress * timeMax));
            final var textWidthRight = textPaint.measureText(timeRight);
            final var offsetRight = rightOffset + rightHandle.getWidth();

            // E.g. a right label at 90 with leftLabelEnd 120 is drawn at 120.
            if (offsetRight < textWidthRight) {
                var rightLabelX = offsetRight - textWidthRight + (textWidthRight - offsetRight);
                rightLabelX = rightLabelX < leftLabelEnd ? rightLabelX + (leftLabelEnd-rightLabelX) : rightLabelX;
                canvas.drawText(timeRight, rightLabelX, baseline, textPaint);
            } else {
                var rightLabelX = offsetRight - textWidthRight;
                rightLabelX = rightLabelX < leftLabelEnd ? rightLabelX + (leftLabelEnd-rightLabelX) : rightLabelX;
                canvas.drawText(timeRight, rightLabelX, baseline, textPaint);
            }
        }
    }

    /**
     * Returns current left progress
     *
     * @return current left progress
     */
    public float getLeftProgress() {
        return leftProgress;
    }

    /**
     * Returns maximum value
     *
     * @return maximum value
     */
    public int getMax() {
        return timeMax;
    }

    /**
     * Returns current right progress
     *
     * @return current right progress
     */
    public float getRightProgress() {
        return rightProgress;
    }

    /**
     * Returns range of the seek bar
     *
     * @return the range of the seek bar
     */
    public float getTrimRange() {
        // 0 when the handles meet; it stays non-negative as long as progress changes only through
        // the setters.
        return rightProgress - leftProgress;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Leaves one handle width at each end: with width 500 and 50-wide handles, trackWidth is
        // 400, so left at 0.5 draws from x 200 and right at 1.0 draws from 450 to the edge.
        trackWidth = getWidth() - leftHandle.getWidth() * 2;

        float leftOffset = leftProgress * trackWidth;
        // The added handle width places handles with equal progress side by side instead of on top
        // of each other.
        float rightOffset = rightProgress * trackWidth + leftHandle.getWidth();
        fillPaint.setColor(handleColor);
        canvas.drawBitmap(leftHandle, leftOffset, trackTop + strokeWidth + handleMargin * 2, fillPaint);
        canvas.drawBitmap(rightHandle, rightOffset, trackTop + strokeWidth + handleMargin * 2, fillPaint);

        // Gap between the handles; with the numbers above and right at 0.8, it is 370 - 200 - 50 =
        // 120.
        int drawWidth = (int) (rightOffset - leftOffset - leftHandle.getWidth());
        fillPaint.setColor(rangeColor);
        fillPaint.setStrokeWidth(strokeWidth);
        // Bitmap.createBitmap rejects sizes of 0 or less, so no bar is drawn when the handles
        // touch.
        if (drawWidth > 0 && strokeWidth > 0) {
            rangeDrawable.setBounds(0, 0, drawWidth, strokeWidth);
            // The nine-patch is rendered into a new bitmap of the bar's size on each draw, then
            // copied in just after the left handle.
            var offscreenBitmap = Bitmap.createBitmap(drawWidth, strokeWidth, Bitmap.Config.ARGB_8888);
            var offscreenCanvas = new Canvas(offscreenBitmap);
            rangeDrawable.draw(offscreenCanvas);
            canvas.drawBitmap(offscreenBitmap, rightHandle.getWidth() + (int) leftOffset, trackTop + handleMargin, null);
        }
        if (labelVisible) {
            // 1 makes the left label yield; any other value, including 0 during the second after
            // release, makes the right label yield.
            if (dragHandle == 1) {
                drawLabels(true, leftOffset, rightOffset, canvas);
            } else {
                drawLabels(false, leftOffset, rightOffset, canvas);
            }
        }

        // From Android Q, the view's bounds are sent as a system gesture exclusion area, so drags
        // near a screen edge reach the handles; clearing the list first keeps only the current
        // bounds.
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            exclusionRects.clear();
            final var drawingRect = new Rect();
            getDrawingRect(drawingRect);
            exclusionRects.add(drawingRect);
            setSystemGestureExclusionRects(exclusionRects);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Set to true once a handle is engaged, so the rest of the gesture is delivered here.
        boolean result = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                final var touchX = event.getX();
                final var touchY = event.getY();
                // Left hit box: x runs from touchSlop before the handle's left edge to its right
                // edge, and y runs from the handle's drawn top to its bottom plus touchSlop.
                final var leftHandleLeft = trackWidth * leftProgress;
                final int leftPoint = (touchX >= leftHandleLeft - touchSlop && touchX <= leftHandleLeft + leftHandle
                        .getWidth())
                        && (touchY >= trackTop + strokeWidth + handleMargin * 2 && touchY <= trackTop + strokeWidth
                        + handleMargin * 2 + leftHandle.getHeight() + touchSlop) ? 1
                        : 0;
                // Right hit box: from the handle's left edge to touchSlop past its right edge, in
                // the same vertical band.
                final int rightPoint = touchX >= trackWidth * rightProgress + rightHandle.getWidth() && touchX <= trackWidth
                        * rightProgress + rightHandle.getWidth() * 2 + touchSlop
                        && (touchY >= trackTop + strokeWidth + handleMargin * 2 && touchY <= trackTop + strokeWidth
                        + handleMargin * 2 + rightHandle.getHeight() + touchSlop) ? 2
                        : 0;
                // Where both boxes contain the touch, as with adjacent handles, the left handle
                // wins.
                dragHandle = leftPoint != 0 ? 1 : rightPoint;
                if (dragHandle == 0) {
                    break;
                }
                touchDownX = event.getX();
                if (dragHandle == 2) {
                    removeCallbacks(resetLabelTask);
                    labelVisible = true;
                    if (listener != null) {
                        listener.onRangeDragStarted((long) (rightProgress * timeMax));
                    }
                }
                if (dragHandle == 1) {
                    removeCallbacks(resetLabelTask);
                    labelVisible = true;
                    if (listener != null) {
                        listener.onRangeDragStarted((long) (leftProgress * timeMax));
                    }
                }
                result = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is a fraction of trackWidth, by which offsets scale, so a handle
                // follows the finger: with trackWidth 400, a 40 px move shifts the handle 40 px.
                final var diff = (event.getX() - touchDownX) / trackWidth;
                if (dragHandle == 1) {
                    // The setter clamps the value, e.g. 0.05 with a diff of -0.1 gives 0.
                    setLeftProgress(leftProgress + diff);
                    if (listener != null) {
                        listener.onRangeDragging((long) (leftProgress * timeMax));
                    }
                    result = true;
                } else if (dragHandle == 2) {
                    setRightProgress(rightProgress + diff);
                    if (listener != null) {
                        listener.onRangeDragging((long) (rightProgress * timeMax));
                    }
                    result = true;
                }
                // This advances even after a clamp, so a handle held at a limit moves back as soon
                // as the finger reverses.
                touchDownX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (dragHandle == 0) {
                    break;
                }
                postDelayed(resetLabelTask, 1000L);
                if (listener != null) {
                    // Times are truncated to long, e.g. 0.25 and 0.75 of 8000 give 2000 and 6000.
                    listener.onRangeCommitted((long) (leftProgress * timeMax), (long) (rightProgress * timeMax));
                }
                dragHandle = 0;
                result = true;
                break;
            // Cancel ends the drag without a commit call; the labels go as after a release.
            case MotionEvent.ACTION_CANCEL:
                if (dragHandle == 0) {
                    break;
                }
                postDelayed(resetLabelTask, 1000L);
                dragHandle = 0;
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Set event listener
     *
     * @param activity activity
     */
    public void setEventListener(Context activity) {
        if (activity instanceof TrimRangeListener) {
            listener = (TrimRangeListener) activity;
        } else {
            listener = null;
        }
    }

    /**
     * Set current left progress
     *
     * @param progress left progress value
     */
    public void setLeftProgress(float progress) {
        // With rightProgress 0.6, a request of 0.8 gives 0.6 and -0.2 gives 0; the upper limit of
        // 1 comes through rightProgress.
        if (progress <= 0) {
            progress = 0;
        }
        leftProgress = progress >= rightProgress ? rightProgress : progress;
        invalidate();
    }

    /**
     * Set current right progress
     *
     * @param progress right progress value
     */
    public void setRightProgress(float progress) {
        // With leftProgress 0.3, a request of 0.1 gives 0.3 and 1.2 gives 1.0.
        if (progress <= leftProgress) {
            progress = leftProgress;
        }
        rightProgress = progress >= 1.0f ? 1.0f : progress;
        invalidate();
    }

    /**
     * Set maximum value
     *
     * @param max maximum value
     */
    public void setTimeMax(int max) {
        // No redraw is requested; the new value shows at the next draw or listener call.
        timeMax = max;
    }

    public interface TrimRangeListener {
        /**
         * Get called whenever left/right range was committed
         */
        void onRangeCommitted(final long playStartTimeMs, final long playEndTimeMs);

        /**
         * Get called whenever left/right range was dragging
         */
        void onRangeDragging(final long playTimeMs);

        /**
         * Get called when drag motion was started.
         */
        void onRangeDragStarted(final long playTimeMs);
    }
}
