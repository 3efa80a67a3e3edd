/*
 * A trim bar with two draggable handles whose positions are stored as fractions of the track,
 * leftProgress and rightProgress. onDraw turns these fractions into pixel positions each time it
 * runs. It draws a bar between the handles, the handle bitmaps below the bar and, when
 * needTimeDraw is set, each handle's time computed from timeMax. onTouchEvent picks a handle on
 * ACTION_DOWN, turns finger movement into progress changes on ACTION_MOVE and reports drag start,
 * drag stop and release to a TrimListener taken from the Context. setTimeMax has to run before
 * setProgressRange or any time labels are drawn, since both scale by timeMax.
 */
package jp.co.draratro.imagingedgemobile.movie.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.album.EditRangeFragment;
import app.movie.core.MediaUtils;
import jp.co.draratro.imagingedgemobile.movie.R;

/**
 * 再生時間表示付きSeekBar
 */
public class TrimRangeView extends View {

    public float leftProgress = 0.0f;             // 左端の位置の割合（0.0～1.0）
    public float rightProgress = 1.0f;            // 右端の位置の割合（0.0～1.0）
    public float lastTouchX;                                // 最後にタップされたX座標
    public int touchMode;                             // 0:なし, 1:左端, 2:右端
    /**
     * Thickness in pixels of the bar stroke; it is also added to the bar's y offset to place the
     * handles below the bar.
     */
    public int handleWidth;
    /**
     * Gap between trackTop and the bar, and again between the bar and the handles, so handles
     * start 2 * handlePadding + handleWidth below trackTop.
     */
    public int handlePadding;
    /**
     * Extra pixels added to each handle's hit box in onTouchEvent: right of and below the left
     * handle, and left of and below the right handle.
     */
    public int touchSlop;
    public Bitmap leftHandleBitmap;
    public Bitmap rightHandleBitmap;
    public boolean showLeftHandle = true;
    public boolean showRightHandle = true;
    public int leftHandleColor;
    public int barColor;
    /**
     * Shared by the handles and the bar; onDraw resets its color for the bar on every pass.
     */
    public Paint barPaint;
    public Paint textPaint;
    public TrimListener eventListener;                              // リスナー
    public boolean needTimeDraw = false;
    public int topMargin;
    /**
     * Vertical reference for the bar, handles and labels, computed once in the constructor.
     */
    public int trackTop;
    /**
     * Recomputed on every onDraw; onTouchEvent reuses the value from the most recent draw for hit
     * tests and drag deltas.
     */
    public int trackWidth;
    public int timeMax;
    public int trimRangeId;
    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs   属性
     */
    public TrimRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray is recycled at the end of the constructor, after the last attribute is
        // read from it.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.attrIds, 0, 0);

        handleWidth = Math.round(getResources().getDimension(R.dimen.trim_seekbar_bar_width));
        handlePadding = Math.round(getResources().getDimension(R.dimen.trim_seekbar_bar_margin));
        topMargin = Math.round(getResources().getDimension(R.dimen.trim_seekbar_top_margin));

        int[] locationOnScreen = new int[2];
        getLocationOnScreen(locationOnScreen);
        // Taken from the view's on-screen y plus topMargin at construction time only; later moves
        // of the view do not update it.
        trackTop =  locationOnScreen[1] + topMargin;

        touchSlop = Math.round(getResources().getDimension(R.dimen.tap_area_empty));
        leftHandleColor = context.getColor(R.color.app_theme);
        // Falls back to the bar_color resource when the layout does not set the bar_color
        // attribute.
        barColor = attrArray.getColor(R.styleable.attrIds_bar_color, context.getColor(R.color.bar_color));
        leftHandleBitmap = BitmapFactory.decodeResource(context.getResources(), attrArray.getResourceId(R.styleable.attrIds_progress_left_drawable, R.drawable.ic_filmstrip_handle_r));
        rightHandleBitmap = BitmapFactory.decodeResource(context.getResources(), attrArray.getResourceId(R.styleable.attrIds_progress_left_drawable, R.drawable.ic_filmstrip_handle_r));
        Matrix rightRangeRotate = new Matrix();
        rightRangeRotate.preScale(-1, 1);
        // preScale(-1, 1) mirrors on the x axis, so createBitmap returns a left-to-right flipped
        // copy that faces the opposite way from the left handle.
        rightHandleBitmap = Bitmap.createBitmap(rightHandleBitmap, 0, 0, rightHandleBitmap.getWidth(), rightHandleBitmap.getHeight(), rightRangeRotate, false);

        // The time labels use the bar color unless time_text_color is set.
        int time_text_color = attrArray.getColor(R.styleable.attrIds_time_text_color, barColor);
        attrArray.recycle();

        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        barPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimension(R.dimen.time_bar_text_size));
        textPaint.setColor(time_text_color);
        textPaint.setStyle(Paint.Style.FILL);


        // When the hosting Context does not implement TrimListener, the listener stays null and
        // every callback in onTouchEvent is skipped.
        if (context instanceof TrimRangeView.TrimListener) {
            eventListener = (TrimRangeView.TrimListener) context;
        } else {
            eventListener = null;
        }
    }

    /**
     * TrimRangeViewイベントリスナー
     */
    public interface TrimListener {
        void onTouchReleased();

        void onDragStarted();

        void onDragStopped();
    }

    /**
     * Converts absolute times into fractions without clamping. Example: with timeMax 10000, start
     * 2500 and end 7500 give 0.25 and 0.75.
     */
    public final void setProgressRange(float startTime, float endTime) {
        leftProgress = startTime / timeMax;
        rightProgress = endTime / timeMax;
        invalidate();
    }

    /**
     * Hidden handles are neither drawn nor labelled, and onTouchEvent's hit tests also check these
     * flags, so they cannot be grabbed.
     */
    public final void hideHandles() {
        showLeftHandle = false;
        showRightHandle = false;
        invalidate();
    }

    /**
     * 左端の位置を返す
     *
     * @return 左端の位置（0.0～1.0）
     */
    public float getLeftProgress() {
        return leftProgress;
    }

    public int getMax() {
        return timeMax;
    }

    /**
     * 右端の位置を返す
     *
     * @return 右端の位置（0.0～1.0）
     */
    public float getRightProgress() {
        return rightProgress;
    }

    /**
     * Selection width as a fraction. Example: 0.25 to 0.75 gives 0.5.
     */
    public float getTrimRange() {
        return rightProgress - leftProgress;
    }

    public int getTrimRangeId() {
        return trimRangeId;
    }

    /**
     * リスナーを受け取る（何もしない）
     *
     * @param listener リスナー
     */
    public void setListener(EditRangeFragment.RangeListener listener) {
    }

    /**
     * 再生時間の表示
     *
     * @param needTimeDraw 再生時間を表示させるかどうか
     */
    public void setNeedTimeDraw(boolean needTimeDraw) {
        this.needTimeDraw = needTimeDraw;
        this.invalidate();
    }

    /**
     * コンテキストがリスナーであればイベントリスナーとして設定
     *
     * @param context コンテキスト
     */
    public void setEventListener(Context context) {
        // Applies the constructor's rule again, so the listener can be replaced or cleared after
        // the view is created.
        if (context instanceof TrimRangeView.TrimListener) {
            eventListener = (TrimRangeView.TrimListener) context;
        } else {
            eventListener = null;
        }
    }

    /**
     * onDraw処理
     *
     * @param canvas Canvasクラス
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 描画領域の幅を取得
        trackWidth = getWidth() - leftHandleBitmap.getWidth() * 2;

        // Two left-handle widths are reserved out of the view width. Example: a 1000 px view with
        // 50 px handles gives trackWidth 900. At leftProgress 0 the left handle sits at x 50. The
        // right handle's x has no offset, so rightProgress 1 puts it at x 900 with its right edge
        // at 950.
        float leftHandleX = leftHandleBitmap.getWidth() + trackWidth * leftProgress;
        float rightHandleX = trackWidth * rightProgress;
        // 左端グリップを描画
        if (showLeftHandle) {
            barPaint.setColor(leftHandleColor);
            // Handles are drawn at trackTop + handleWidth + 2 * handlePadding, which is the same
            // top that onTouchEvent uses for its hit boxes.
            canvas.drawBitmap(leftHandleBitmap, leftHandleX,trackTop + handleWidth+ handlePadding*2, barPaint);
        }

        // 右端グリップを描画
        if (showRightHandle) {
            canvas.drawBitmap(rightHandleBitmap, rightHandleX, trackTop + handleWidth+ handlePadding*2, barPaint);
        }

        // バーを描画
        barPaint.setColor(barColor);
        // With FILL_AND_STROKE, the line's thickness equals handleWidth.
        barPaint.setStrokeWidth( handleWidth );
        // The bar runs from the left handle's left edge to the right handle's right edge. Its
        // centre is handlePadding + handleWidth / 2 below trackTop, using integer division, so
        // handleWidth 7 gives an offset of 3.
        canvas.drawLine(leftHandleX, handleWidth/2+trackTop+handlePadding, rightHandleX + rightHandleBitmap.getWidth(), handleWidth/2+trackTop+handlePadding, barPaint);
        // 時間を表示
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Labels are drawn with their baseline at trackTop - textHeight, which puts them above the
        // bar.
        float textHeight = fontMetrics.bottom - fontMetrics.leading;

        if (needTimeDraw) {
            if (showLeftHandle) {
                // The label time is timeMax scaled by the fraction and truncated to int before
                // formatting.
                String leftTime = MediaUtils.formatDuration((int)(timeMax * leftProgress));
                float textLength_l = textPaint.measureText(leftTime);
                // trackWidth plus two handle widths equals the view width, so this is the room
                // from the handle to the right edge. Example: width 1000, leftHandleX 950 and text
                // 80 give margin 50. The text is then shifted to x 920 so that it ends at 1000.
                float margin_l = trackWidth + leftHandleBitmap.getWidth() * 2 - leftHandleX; // 画面端からの距離

                if (margin_l < textLength_l) {
                    canvas.drawText(leftTime, leftHandleX - (textLength_l - margin_l), trackTop - textHeight, textPaint);
                } else {
                    canvas.drawText(leftTime, leftHandleX, trackTop - textHeight, textPaint);
                }
            }
            if (showRightHandle) {
                String rightTime = MediaUtils.formatDuration((int)(timeMax * rightProgress));
                float textLength_r = textPaint.measureText(rightTime);
                // The right label is right-aligned to the right handle's right edge. margin_r is
                // how far that edge is from x 0.
                float margin_r = rightHandleX + rightHandleBitmap.getWidth(); //画面端からの距離

                // When the text is wider than margin_r, the x reduces to exactly 0. Example:
                // margin 40 and text 80 would start at -40, so the text is drawn at 0 instead.
                if (margin_r < textLength_r) {
                    canvas.drawText(rightTime, rightHandleX + rightHandleBitmap.getWidth() - textLength_r + (textLength_r - margin_r), trackTop - textHeight, textPaint);
                } else {
                    canvas.drawText(rightTime, rightHandleX + rightHandleBitmap.getWidth() - textLength_r, trackTop - textHeight, textPaint);
                }
            }
        }
    }

    /**
     * タップイベント処理
     *
     * @param event タップイベント
     * @return 左端・右端いずれかをタップ：true、それ以外：false
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Starts from View's own result and becomes true only when a handle is grabbed on DOWN or
        // a drag ends.
        boolean result = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                float touch_x = event.getX();
                float touch_y = event.getY();

                // The left hit box spans from the handle's left edge to its right edge plus
                // touchSlop, and from its top to its bottom plus touchSlop. It is tested first, so
                // where the two boxes overlap the left handle wins.
                if (showLeftHandle && touch_x >= leftHandleBitmap.getWidth() + trackWidth * leftProgress && touch_x <= leftHandleBitmap.getWidth() * 2 + trackWidth * leftProgress + touchSlop && touch_y >= trackTop + handleWidth + handlePadding * 2 && touch_y <= trackTop + handleWidth + handlePadding * 2 + leftHandleBitmap.getHeight() + touchSlop) {
                    touchMode = 1;
                } else if (showRightHandle && touch_x >= trackWidth * rightProgress - touchSlop && touch_x <= trackWidth * rightProgress + rightHandleBitmap.getWidth() && touch_y >= trackTop + handleWidth + handlePadding * 2 && touch_y <= trackTop + handleWidth + handlePadding * 2 + rightHandleBitmap.getHeight() + touchSlop) {
                    // The right box spans from touchSlop left of the handle to its right edge,
                    // with the same vertical range as the left box.
                    touchMode = 2;
                } else {
                    touchMode = 0;
                }

                // On a miss, no listener call is made. touchMode stays 0, so later MOVE events
                // change nothing.
                if (touchMode == 0) {
                    break;
                }
                // Baseline for the first ACTION_MOVE delta.
                lastTouchX = event.getX();
                if (eventListener != null) {
                    // Both handles send the same onDragStarted, so the listener cannot tell which
                    // handle was taken.
                    if (touchMode == 2) {
                        eventListener.onDragStarted();
                    } else if (touchMode == 1) {
                        eventListener.onDragStarted();
                    }
                }
                // Returning true on DOWN makes Android deliver the following MOVE and UP events to
                // this view.
                result = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The delta is divided by trackWidth, over which the handles move, so a handle
                // follows the finger. Example: trackWidth 900, a 90 px move changes progress by
                // 0.1, which moves the handle 90 px.
                float progressDelta = (event.getX() - lastTouchX) / trackWidth;
                if (touchMode == 1) {
                    setLeftProgress(leftProgress + progressDelta);
                } else if (touchMode == 2) {
                    setRightProgress(rightProgress + progressDelta);
                }
                // The baseline moves even when a setter clamped the value. After hitting a limit,
                // the handle therefore follows the finger back as soon as it reverses, not only
                // once it returns to the limit point.
                lastTouchX = event.getX();
                break;
            }
            // Cancel ends a drag with onDragStopped, but without onTouchReleased.
            case MotionEvent.ACTION_CANCEL: {
                if (touchMode != 0) {
                    touchMode = 0;
                    result = true;
                    if (eventListener != null) {
                        eventListener.onDragStopped();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (touchMode != 0) {
                    touchMode = 0;
                    result = true;
                    if (eventListener != null) {
                        eventListener.onDragStopped();
                    }
                }
                // onTouchReleased is sent for every UP that reaches this view, whether or not a
                // handle was dragged. When a drag was active, it comes after onDragStopped.
                if (eventListener != null) {
                    eventListener.onTouchReleased();
                }
                break;
            }
        }
        return result;
    }

    /**
     * Caps only values above 1. It does not compare against leftProgress and does not call
     * invalidate.
     */
    public void setEndPoint(float endRate) {
        this.rightProgress = endRate;
        if (endRate > 1) {
            this.rightProgress = 1;
        }
    }

    /**
     * 左端の位置を設定
     *
     * @param leftProgress 左端の位置をセット(0.0～1.0)
     */
    public void setLeftProgress(float leftProgress) {
        this.leftProgress = leftProgress;
        if (leftProgress <= 0) {
            this.leftProgress = 0;
        }
        // The lower bound is applied before the rightProgress bound. Example: a request of 0.8
        // with rightProgress 0.6 yields 0.6.
        if (this.leftProgress >= this.rightProgress) {
            this.leftProgress = rightProgress;
        }
        invalidate();
    }

    public void setRightProgress(float rightProgress) {
        this.rightProgress = rightProgress;
        // Compares against leftProgress first, then caps at 1. Example: 0.3 with leftProgress 0.5
        // becomes 0.5, and 1.2 becomes 1.0.
        if (rightProgress <= this.leftProgress) {
            this.rightProgress = this.leftProgress;
        }
        if (this.rightProgress >= 1.0f) {
            this.rightProgress = 1.0f;
        }
        invalidate();
    }

    /**
     * Sets leftProgress directly, with no clamping and no redraw.
     */
    public void setStartPoint(float startRate) {
        this.leftProgress = startRate;
    }

    /**
     * Existing fractions are kept and nothing is redrawn here, so labels show the new length on
     * the next draw.
     */
    public void setTimeMax(int time) {
        timeMax = time;
    }

    public void setTrimRangeId(int id) {
        trimRangeId = id;
    }
}
