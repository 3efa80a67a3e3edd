/*
 * Draws a line on a track between a start point and an end point, both fractions of the track,
 * which is inset by one bitmap width at each end. setStartPoint sets the start without clamping or
 * redrawing. setRightProgress clamps the end to the range from the start to 1 and redraws, so
 * calling the two in that order shows both. On ACTION_UP the view reports both ends, scaled by
 * timeMax, to the listener as floats.
 */
package jp.co.draratro.imagingedgemobile.movie.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.draratro.imagingedgemobile.movie.R;

/**
 * Widget layout for setting subject tracking
 */
public class TrackingRangeView extends View {

    /**
     * Null when the context does not implement TrackingRangeListener; the ACTION_UP report is then
     * skipped.
     */
    public TrackingRangeListener listener;

    /**
     * Only its width is read, to inset the line at both ends of the track.
     */
    public Bitmap                handleBitmap;
    public Paint                 paint;
    public Paint                 textPaint;
    public int                   lineColor;
    public int                   timeMax;
    public float                 leftProgress  = 0;
    /**
     * Starts at 0 like leftProgress, so the line has zero length until an end is set.
     */
    public float                 rightProgress = 0;
    public int                   trackTop;
    public int                   trackPadding;
    public int                   strokeWidth;
    public int                   handleMargin;

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public TrackingRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.attrIds, 0, 0);
        strokeWidth = Math.round(getResources().getDimension(R.dimen.SeekBar_strokeWidth));
        handleMargin = Math.round(getResources().getDimension(R.dimen.SeekBar_OVAL));
        trackPadding = Math.round(getResources().getDimension(R.dimen.SeekBar_PAD_TOP));
        final var location = new int[2];
        getLocationOnScreen(location);
        trackTop = location[1] + trackPadding;
        lineColor = style.getColor(R.styleable.SeekBar_rangeLineColor, context.getColor(2131099706));
        handleBitmap = BitmapFactory.decodeResource(context.getResources()
                , style.getResourceId(R.styleable.SeekBar_leftHandleImage, R.drawable.ic_s_trimming_handle));

        // getDimension returns pixels, so 24 px is the fallback size.
        float textSize = style.getDimension(R.styleable.SeekBar_labelTextSize, 24.0f);
        int labelTextColor = style.getColor(R.styleable.SeekBar_labelTextColor, lineColor);
        style.recycle();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(labelTextColor);
        textPaint.setStyle(Paint.Style.STROKE);
        if (context instanceof TrackingRangeListener) {
            listener = (TrackingRangeListener) context;
        } else {
            listener = null;
        }
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public int getMax() {
        return timeMax;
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
        return rightProgress - leftProgress;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // E.g. width 500 and a 50-wide bitmap give a 400 track, so a start of 0.25 and an end of
        // 0.75 draw from 150 to 350.
        float leftOffset = leftProgress * (getWidth() - handleBitmap.getWidth() * 2);
        float rightOffset = rightProgress * (getWidth() - handleBitmap.getWidth() * 2) + handleBitmap.getWidth();
        leftOffset += handleBitmap.getWidth();
        paint.setColor(lineColor);
        paint.setStrokeWidth(strokeWidth);
        // Integer division places the line in the middle of the stroke band, e.g. a stroke of 4
        // adds 2.
        var top = trackTop + handleMargin + strokeWidth / 2;
        canvas.drawLine(leftOffset, top, rightOffset, top, paint);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                event.getX();
                getWidth();
                event.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    // Sent on every release, whether or not anything changed, with untruncated
                    // float values.
                    listener.onTrackingRangeChanged(leftProgress * timeMax, rightProgress * timeMax);
                }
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
        if (activity instanceof TrackingRangeListener) {
            listener = (TrackingRangeListener) activity;
        } else {
            listener = null;
        }
    }

    /**
     * Set current right progress
     *
     * @param progress right progress value
     */
    public void setRightProgress(float progress) {
        // E.g. with a start of 0.2, 0.1 becomes 0.2 and 1.5 becomes 1.0.
        if (progress <= leftProgress) {
            progress = leftProgress;
        }
        rightProgress = progress >= 1.0f ? 1.0f : progress;
        invalidate();
    }

    /**
     * Set start point
     */
    public void setStartPoint(float startPoint) {
        // No clamp against rightProgress and no invalidate; the next setRightProgress call clamps
        // against this value and redraws.
        leftProgress = startPoint;
    }

    /**
     * Set maximum value
     *
     * @param max maximum value
     */
    public void setTimeMax(int max) {
        // No redraw is requested; the value only affects the next ACTION_UP report.
        timeMax = max;
    }

    /**
     * Values are progress × timeMax as floats.
     */
    public interface TrackingRangeListener {
        /**
         * Get called whenever left/right range was committed
         */
        void onTrackingRangeChanged(final float leftRangMs, final float rightRangeMs);
    }
}
