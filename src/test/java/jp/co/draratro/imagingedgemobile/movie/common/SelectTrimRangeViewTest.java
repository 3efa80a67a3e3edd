/*
 * Drives SelectTrimRangeView with synthetic touch events after a full measure, layout and draw,
 * then reads the range back through the listener or through the view's left progress. The test
 * gives the view a listener only by inflating it in a context that implements one, so Host is both
 * the themed context and the listener.
 */
package jp.co.draratro.imagingedgemobile.movie.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.draratro.imagingedgemobile.movie.R;

/** The trim screen's range view: dragging the left handle commits the kept range in ms. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectTrimRangeViewTest {
    static final class Host extends ContextThemeWrapper implements SelectTrimRangeView.TrimRangeListener {
        long[] committed;
        Host() { super(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat); }
        /**
         * Keeps only the last commit, as start and end in ms; the drag callbacks are ignored.
         */
        @Override public void onRangeCommitted(long start, long end) { committed = new long[] {start, end}; }
        @Override public void onRangeDragging(long t) { }
        @Override public void onRangeDragStarted(long t) { }
    }

    @Test
    public void dragLeftHandleCommitsKeptRange() {
        Host host = new Host();
        SelectTrimRangeView view = laidOut(host);
        // Touches at a height below the track top, past its stroke and two handle margins, and at
        // x 5 on the left edge, where the left handle starts.
        float y = view.trackTop + view.strokeWidth + view.handleMargin * 2 + 10;
        touch(view, MotionEvent.ACTION_DOWN, 5, y);
        touch(view, MotionEvent.ACTION_MOVE, 105, y);
        touch(view, MotionEvent.ACTION_UP, 105, y);
        // Moving 100 px sets the start to 100 / trackWidth of 10000 ms and leaves the end at the
        // maximum; with a trackWidth of 400 the start would be 2500.
        assertArrayEquals(new long[] {(long) (100f / view.trackWidth * 10000), 10000}, host.committed);
    }

    /** In a context that is no listener, the left handle still drags: press, move and release tell no one. */
    @Test
    public void dragWithoutListener() {
        SelectTrimRangeView view = laidOut(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat));
        float y = view.trackTop + view.strokeWidth + view.handleMargin * 2 + 10;
        touch(view, MotionEvent.ACTION_DOWN, 5, y);
        touch(view, MotionEvent.ACTION_MOVE, 105, y);
        touch(view, MotionEvent.ACTION_UP, 105, y);
        // The handle moves as far without a listener: the progress is the same fraction, within
        // 1e-4.
        assertEquals(100f / view.trackWidth, view.getLeftProgress(), 1e-4f);
    }

    /** The range view inflated in {@code context} over 10 s, laid out 500 x 200 and drawn. */
    private static SelectTrimRangeView laidOut(android.content.Context context) {
        SelectTrimRangeView view = (SelectTrimRangeView) LayoutInflater.from(context).inflate(R.layout.edit_list_range_view_v3, null);
        // The maximum is set before layout, so the range runs from 0 to 10000 ms.
        view.setTimeMax(10000);
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 200);
        // Drawing completes a real pass before the test reads trackTop, strokeWidth, handleMargin
        // and trackWidth.
        view.draw(new Canvas(Bitmap.createBitmap(500, 200, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and the meta state is 0; each event goes through the
        // view's full touch dispatch.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
