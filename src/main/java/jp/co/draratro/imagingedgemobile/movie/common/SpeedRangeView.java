/*
 * Lets the user pick a start and an end for a playback speed range by dragging two handles over a
 * track, with a plain line drawn between them and time labels shown during a drag. Positions are
 * fractions of the track, kept ordered within 0 to 1 by the setters and scaled by timeMax into
 * times. onTouchEvent picks a handle on ACTION_DOWN and moves it by the finger's delta on
 * ACTION_MOVE. On ACTION_UP it reports both times together with the multiplier of the
 * PlaybackSpeed given to setSpeed. Setting interactive to false hides the handles and stops new
 * drags, while the line stays.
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
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jp.co.draratro.imagingedgemobile.movie.R;

import app.movie.core.MediaUtils;
import app.movie.core.PlaybackSpeed;
import app.movie.core.SdkVersion;

/**
 * Widget layout for playback speed setting
 */
public class SpeedRangeView extends View {
    /**
     * Null when the context does not implement SpeedRangeListener, in which case every callback is
     * skipped.
     */
    public SpeedRangeListener   listener;
    /**
     * Mirrored in the constructor so it faces the right handle; both handles are decoded from the
     * same attribute and default.
     */
    public Bitmap               leftHandle;
    public Bitmap               rightHandle;
    public Paint                paint;
    public Paint                textPaint;
    public int                  rangeColor;
    public int                  handleColor;
    /**
     * Scale from fraction to time; it is 0 until setTimeMax is called.
     */
    public int                  timeMax;
    /**
     * 0 for no handle, 1 for left, 2 for right; it also picks the label order in onDraw.
     */
    public int                  dragHandle;
    /**
     * X of the previous event; each move is applied as a delta from it.
     */
    public float                touchDownX;
    public float                leftProgress  = 0;
    public float                rightProgress = 1;
    /**
     * When false, onDraw skips the handles and ACTION_DOWN skips hit testing; dragHandle then
     * keeps its last value, which release and cancel reset to 0.
     */
    public boolean              interactive   = true;
    public boolean              labelVisible  = false;
    public int                  trackTop;
    /**
     * View width less two handle widths, set by onDraw and read by touch handling.
     */
    public int                  trackWidth;
    public int                  trackPadding;
    /**
     * Set by setSpeed; getPlayRate and every commit read its multiplier, so it needs to be set
     * before either of them runs.
     */
    public PlaybackSpeed        playSpeed;
    public int                  strokeWidth;
    public int                  handleMargin;
    /**
     * Extra hit area beyond the handle edges, taken from the minimumTouchTarget dimension.
     */
    public int                  touchSlop;

    public final ArrayList<Rect> exclusionRects = new ArrayList<>();

    /**
     * Hides the labels and redraws; posted one second after a drag ends.
     */
    private class LabelResetTask implements Runnable {
        @Override
        public final void run() {
            labelVisible = false;
            invalidate();
        }
    }

    /**
     * Kept as one instance so removeCallbacks finds the runnable that was posted.
     */
    public final LabelResetTask resetLabelTask = new LabelResetTask();

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public SpeedRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute reads must come before style.recycle().
        TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.attrIds, 0, 0);
        strokeWidth = Math.round(getResources().getDimension(R.dimen.SeekBar_strokeWidth));
        handleMargin = Math.round(getResources().getDimension(R.dimen.SeekBar_OVAL));
        trackPadding = Math.round(getResources().getDimension(R.dimen.SeekBar_PAD_TOP));
        final var location = new int[2];
        getLocationOnScreen(location);
        trackTop = location[1] + trackPadding;
        touchSlop = Math.round(getResources().getDimension(R.dimen.minimumTouchTarget));
        handleColor = context.getColor(R.color.iconButtonColor);

        rangeColor = style.getColor(R.styleable.SeekBar_rangeLineColor, context.getColor(R.color.seekbarMovie));
        leftHandle = BitmapFactory.decodeResource(context.getResources(), style
                .getResourceId(R.styleable.SeekBar_leftHandleImage, R.drawable.ic_s_trimming_handle));
        // An x scale of -1 gives a horizontally flipped copy of the left handle.
        final var matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        leftHandle = Bitmap.createBitmap(leftHandle, 0, 0, leftHandle.getWidth(), leftHandle.getHeight(), matrix, false);

        rightHandle = BitmapFactory.decodeResource(context.getResources(), style
                .getResourceId(R.styleable.SeekBar_leftHandleImage, R.drawable.ic_s_trimming_handle));
        style.recycle();

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        float textSize = getResources().getDimension(R.dimen.txtSizePlayTime);
        textPaint.setTextSize(textSize);
        // Labels use the handle colour and the play-time text size rather than styled attributes.
        textPaint.setColor(context.getColor(R.color.iconButtonColor));
        textPaint.setStyle(Paint.Style.FILL);
        if (context instanceof SpeedRangeListener) {
            listener = (SpeedRangeListener) context;
        } else {
            listener = null;
        }
    }

    /**
     * Draws both time labels on one baseline above the track; the dragged handle's label is placed
     * second and moved aside if the two would overlap. In the drawLeftFirst branch, leftLabelX
     * holds the right label's x and offsetX holds the left label's right end; in the other branch,
     * offsetX is likewise the left label's right end and leftLabelX is the right label's x.
     */
    public final void drawLabels(boolean drawLeftFirst, float leftOffset, float rightOffset, Canvas canvas) {
        final var fontMetrics = textPaint.getFontMetrics();
        final float fontHeight = fontMetrics.bottom - fontMetrics.leading;
        final float top = trackTop - fontHeight;

        if (drawLeftFirst) {
            final var timeRight = MediaUtils.formatDuration((int) (rightProgress * timeMax));
            final var textWidthRight = textPaint.measureText(timeRight);
            final var offset = rightOffset + rightHandle.getWidth();
            float leftLabelX;
            // The right label's right edge meets the right handle's right edge; when that would
            // cross x 0, the next expression is 0, e.g. 20 - 45 + 25 = 0.
            if (offset < textWidthRight) {
                leftLabelX = offset - textWidthRight + (textWidthRight - offset);
                canvas.drawText(timeRight, leftLabelX, top, textPaint);
            } else {
                leftLabelX = offset - textWidthRight;
                canvas.drawText(timeRight, leftLabelX, top, textPaint);
            }
            final var timeLeft = MediaUtils.formatDuration((int) (leftProgress * timeMax));
            final var textWidthLeft = textPaint.measureText(timeLeft);
            final float offsetX;
            // Room from the left handle's left edge to the view's right edge, since trackWidth
            // plus two handle widths is the view width.
            var controlRightSpaceX = trackWidth +leftHandle.getWidth()*2 - leftOffset;
            if (controlRightSpaceX < textWidthLeft) {
                offsetX = leftOffset - (textWidthLeft - controlRightSpaceX) + textWidthLeft;
                // The smaller of offsetX and leftLabelX, minus the width, makes the left label end
                // no later than the right label starts, e.g. an end of 300 against 280 draws it
                // ending at 280.
                canvas.drawText(timeLeft, (leftLabelX<offsetX ? offsetX-(offsetX-leftLabelX) : offsetX) - textWidthLeft, top, textPaint);
            } else {
                offsetX = leftOffset + textWidthLeft;
                canvas.drawText(timeLeft, (leftLabelX<offsetX ? offsetX-(offsetX-leftLabelX) : offsetX) - textWidthLeft, top, textPaint);
            }
        } else {
            final var timeLeft = MediaUtils.formatDuration((int) (leftProgress * timeMax));
            final var textWidthLeft = textPaint.measureText(timeLeft);
            final float offsetX;
            var controlRightSpaceX = trackWidth +leftHandle.getWidth()*2 - leftOffset;
            if (controlRightSpaceX < textWidthLeft) {
                // With too little room, the label is shifted left until its right end meets the
                // view's right edge.
                final var labelX = leftOffset - (textWidthLeft - controlRightSpaceX);
                offsetX = textWidthLeft + labelX;
                canvas.drawText(timeLeft, labelX, top, textPaint);
            } else {
                offsetX = textWidthLeft + leftOffset;
                canvas.drawText(timeLeft, leftOffset, top, textPaint);
            }

            final var timeRight = MediaUtils.formatDuration((int) (rightProgress * timeMax));
            final var textWidthRight = textPaint.measureText(timeRight);
            final var offset = rightOffset + rightHandle.getWidth();
            if (offset < textWidthRight) {
                var leftLabelX = offset - textWidthRight + (textWidthRight - offset);
                // Pushes the right label up to the left label's end, e.g. 90 against 120 becomes
                // 120.
                leftLabelX = leftLabelX < offsetX ? leftLabelX + (offsetX-leftLabelX) : leftLabelX;
                canvas.drawText(timeRight, leftLabelX, top, textPaint);
            } else {
                var leftLabelX = offset - textWidthRight;
                leftLabelX = leftLabelX < offsetX ? leftLabelX + (offsetX-leftLabelX) : leftLabelX;
                canvas.drawText(timeRight, leftLabelX, top, textPaint);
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
     * Returns playSpeed
     *
     * @return playSpeed
     */
    public float getPlayRate() {
        return playSpeed.multiplier;
    }

    /**
     * Current right progress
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
        // 0 when the handles meet.
        return rightProgress - leftProgress;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width 500 with 50-wide handles gives 400, so progress 1.0 puts the right handle at 450,
        // flush with the edge.
        trackWidth = getWidth() - leftHandle.getWidth() * 2;
        float leftOffset = leftProgress * trackWidth;
        float rightOffset = rightProgress * trackWidth + leftHandle.getWidth();
        // A non-interactive view shows only the range line.
        if (interactive) {
            paint.setColor(handleColor);
            canvas.drawBitmap(leftHandle, leftOffset, trackTop + strokeWidth + handleMargin * 2, paint);
            canvas.drawBitmap(rightHandle, rightOffset, trackTop + strokeWidth + handleMargin * 2, paint);
        }
        // The line runs from the left handle's right edge to the right handle's left edge, e.g.
        // from 250 to 370 for progress 0.5 and 0.8 with the numbers above.
        float lineStart = leftOffset + leftHandle.getWidth();
        paint.setColor(rangeColor);
        paint.setStrokeWidth(strokeWidth);
        // Integer division centres the line in the stroke band below trackTop + handleMargin, e.g.
        // a stroke of 5 adds 2.
        var top = trackTop + handleMargin + strokeWidth / 2;
        canvas.drawLine(lineStart, top, rightOffset, top, paint);
        if (labelVisible) {
            // 1, meaning the left handle is dragged, lets the left label yield; any other value,
            // including 0 in the second after release, lets the right label yield.
            if (dragHandle == 1) {
                drawLabels(true, leftOffset, rightOffset, canvas);
            } else {
                drawLabels(false, leftOffset, rightOffset, canvas);
            }
        }
        // From Android Q, the view's bounds become a system gesture exclusion area, so edge drags
        // reach the handles.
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
        // Turned true when a handle is engaged, so the rest of the gesture comes here.
        boolean result = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (interactive) {
                    final var touchX = event.getX();
                    final var touchY = event.getY();
                    // The hit boxes match the drawn handles: the left box runs from touchSlop
                    // before the handle's left edge to its right edge, and the right box runs from
                    // its handle's left edge to touchSlop past its right edge. Both extend
                    // touchSlop below the bitmap.
                    final var leftHandleLeft = trackWidth * leftProgress;
                    final int leftPoint = (touchX >= leftHandleLeft - touchSlop && touchX <= leftHandleLeft + leftHandle
                            .getWidth())
                            && (touchY >= trackTop + strokeWidth + handleMargin * 2 && touchY <= trackTop + strokeWidth
                            + handleMargin * 2 + leftHandle.getHeight() + touchSlop) ? 1
                            : 0;
                    final int rightPoint = touchX >= trackWidth * rightProgress + rightHandle.getWidth() && touchX <= trackWidth
                            * rightProgress + rightHandle.getWidth() * 2 + touchSlop
                            && (touchY >= trackTop + strokeWidth + handleMargin * 2 && touchY <= trackTop + strokeWidth
                            + handleMargin * 2 + rightHandle.getHeight() + touchSlop) ? 2
                            : 0;
                    // The left handle wins where both boxes contain the touch.
                    dragHandle = leftPoint != 0 ? 1 : rightPoint;
                }
                if (dragHandle == 0) {
                    break;
                }
                touchDownX = event.getX();
                if (dragHandle == 2) {
                    // Stops a pending hide from an earlier release from clearing the labels
                    // mid-drag.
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
                    // Setter clamping keeps the order, e.g. left 0.5 with right 0.55 and a diff of
                    // 0.1 stops at 0.55.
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
                // Advanced even after a clamp, so a pinned handle moves back as soon as the finger
                // reverses.
                touchDownX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (dragHandle == 0) {
                    break;
                }
                postDelayed(resetLabelTask, 1000L);
                dragHandle = 0;

                if (listener != null) {
                    // Reports both ends truncated to long plus playSpeed.multiplier, e.g. 0.1 and
                    // 0.4 of 10000 give 1000 and 4000.
                    listener.onRangeCommitted((long) (leftProgress * timeMax), (long) (rightProgress * timeMax), playSpeed.multiplier);
                }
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
        if (activity instanceof SpeedRangeListener) {
            listener = (SpeedRangeListener) activity;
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
        // Clamped to 0 from below and to rightProgress from above.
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
        // Clamped to leftProgress from below and to 1 from above, e.g. 1.3 gives 1.0.
        if (progress <= leftProgress) {
            progress = leftProgress;
        }
        rightProgress = progress >= 1.0f ? 1.0f : progress;
        invalidate();
    }

    /**
     * Set playSpeed
     *
     * @param speed playSpeed
     */
    public void setSpeed(PlaybackSpeed speed) {
        // Stores the reference; no redraw is requested because the speed is not drawn.
        playSpeed = speed;
    }

    /**
     * Set maximum value
     *
     * @param max maximum value
     */
    public void setTimeMax(int max) {
        // No redraw is requested; the labels pick up the value at the next draw.
        timeMax = max;
    }

    /**
     * Times are progress × timeMax truncated to long; the speed is the PlaybackSpeed multiplier.
     */
    public interface SpeedRangeListener {
        /**
         * Get called whenever left/right range was committed
         */
        void onRangeCommitted(final long playStartTimeMs, final long playEndTimeMs, final float playbackSpeed);

        /**
         * Get called whenever left/right range was dragging
         */
        void onRangeDragging(long playTimeMs);

        /**
         * Get called when drag motion was started.
         */
        void onRangeDragStarted(long playTimeMs);
    }
}
