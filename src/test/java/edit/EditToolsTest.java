/*
 * Drives each edit screen the way the preview's tool buttons launch it, then checks what it writes
 * to EditHistory.json and how the preview plays afterwards. The @Before step loads two clips into
 * the preview and waits until the shared EditData singleton holds both. start clicks a button and
 * builds the requested activity, surface stands in for the GL thread bringing up the preview
 * surface, and finish hands the result back and reads the saved history. Player and decoder
 * threads run beside the main looper, so draw and idle pair real sleeps with draining the looper,
 * and a screen needs surface before any frame can be expected.
 */
package edit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import tracking.FrameSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.album.EditInfoFragment;
import app.movie.core.PlaybackSpeed;
import app.movie.ui.BasePlaybackActivity;
import edit.data.EditData;
import jp.co.draratro.imagingedgemobile.movie.R;
import host.ShadowDetachableFd;
import host.ShadowTimedMediaExtractor;
import host.SurfaceLink;
import host.TestClips;
import jp.co.draratro.imagingedgemobile.movie.common.SelectTrimRangeView;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;
import jp.co.draratro.imagingedgemobile.movie.common.SpeedRangeView;
import jp.co.draratro.imagingedgemobile.movie.view.activity.ChangeSpeedActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.ExpendActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.FrameActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.RotateActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.TrackingActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.TrimmingActivity;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewRenderer;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewSurfaceView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each edit tool as PreviewActivity's tool buttons start it, saved and handed back (PreviewActivityTest's setup). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDetachableFd.class, ShadowTimedMediaExtractor.class, SurfaceLink.Codec.class, SurfaceLink.Texture.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditToolsTest {
    Application app;
    PreviewActivity preview;
    // Filled only by start, so a test can later drive the lifecycle of a screen it opened; the
    // preview itself is not in this map.
    final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void loadTwoClips() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Intent intent = TestClips.previewOfTwoClips(app, true);
        preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // Clips load off the main thread, so this polls up to 200 times (at least 5 s of sleeps)
        // until EditData reports two clip files; the extra idle after it runs whatever the loading
        // posted last.
        for (int i = 0; i < 200 && EditData.getInstance(app).getClipFiles().size() < 2; i++) {
            idle();
        }
        idle();
        for (EditData.ClipFile clip : EditData.getInstance(app).getClipFiles().values()) {
            TestClips.extractor(app, clip);
        }
    }

    void idle() throws InterruptedException {
        // The sleep gives background threads time to post to the main looper; idle only runs
        // messages already queued and does not wait for other threads.
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a tool button on {@code from}, starts the screen it asks for, returns it. */
    <T extends Activity> T start(Activity from, View button, Class<T> type) throws Exception {
        button.performClick();
        // Pops the intent the click passed to startActivityForResult; if the button started
        // nothing, started is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen is fully shown before its surface is
        // brought up.
        ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
        T tool = controller.get();
        controllers.put(tool, controller);
        idle();
        // The host's GL thread: the preview surface comes up, which starts the player.
        surface(tool);
        return tool;
    }

    /** The host's GL thread: the preview surface comes up (starting the player) and draws a frame. */
    void surface(Activity activity) throws Exception {
        PreviewSurfaceView view = ((BasePlaybackActivity) activity).playerFragment.previewView;
        PreviewRenderer renderer = view.renderer;
        // Set before onSurfaceCreated because it reads these sizes; a 320x240 surface makes (160,
        // 120) its centre, which track taps on.
        view.surfaceWidth = 320; // the frame surfaceCreated reads from the host's holder
        view.surfaceHeight = 240;
        // The renderer is called directly, with null GL objects, in the order GLSurfaceView uses:
        // created, changed, then a draw.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 240);
        // This idle lets the player that the new surface started post its work before the first
        // draw.
        idle();
        renderer.onDrawFrame(null);
        idle();
    }

    /** Hands the tool's result back to {@code to} and returns the saved history. */
    String finish(Activity tool, Activity to) throws Exception {
        // Runs the done click's queued work so the tool has finished and set its result before the
        // checks.
        idle();
        assertTrue(tool.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tool).getResultCode());
        // receiveResult delivers the tool's code and intent to onActivityResult of to, matched by
        // the intent that to had started.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivity(), shadowOf(tool).getResultCode(), shadowOf(tool).getResultIntent());
        idle();
        // The returning screen gets its surface again, so later draws in the test have a renderer
        // to drive.
        surface(to);
        // Returned as raw JSON text; the tests match substrings, so they depend on the key order
        // the history is written in.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "EditFile/EditHistory.json").toPath()));
    }

    /**
     * The preview seeks, a tap on the toggle plays (the seek bar follows the decoded frames' times), pauses and seeks into the next clip;
     * back from Trim, a touch on the bar plays its time, and a tap in the other clip's part plays there.
     */
    @Test
    public void playback() throws Exception {
        surface(preview);
        EditInfoFragment control = preview.controlFragment;
        seek(control.seekBar, 300);
        drawAt(preview, 300);
        // SurfaceTexture timestamps are in nanoseconds: the 300 ms seek shows as 300_000_000.
        assertEquals(300_000_000L, preview.playerFragment.previewView.renderer.surfaceTexture.getTimestamp());
        tap(control.playToggle); // the toggle the seek disabled is enabled again for a finger
        // Plays for at most 40 draws (each at least 30 ms) until the bar, which follows decoded
        // frame times, passes 700 ms.
        for (int i = 0; i < 40 && control.seekBar.getProgress() < 700; i++) {
            draw(preview, 1);
        }
        assertTrue(control.seekBar.getProgress() >= 700);
        control.playToggle.performClick();
        draw(preview, 1);
        // Once paused, five more draws must leave the playback time unchanged.
        long paused = preview.playerFragment.currentPlaybackTime();
        draw(preview, 5);
        assertEquals(paused, preview.playerFragment.currentPlaybackTime());
        // Paused, a release more than 250 ms back in the same clip shows the frame there.
        seek(control.seekBar, 300);
        drawAt(preview, 300);
        // Released in the second clip's segment, the preview switches to that clip and seeks in it.
        seek(control.seekBar, 2600);
        // The first clip is 2 s long, so 2600 on the bar is 2600 - 2000 = 600 ms into clip index
        // 1.
        drawAt(preview, 600);
        assertEquals(1, preview.playerFragment.currentIndex);
        // Back from Trim (clip #1 keeps 0.6-2.4 s), a finger down at 2700 ms plays the bar's time there: source 1300 ms.
        trim(0.2f, 0.8f);
        // Back from Trim, the preview stands at clip #1's new start, 600 ms.
        drawAt(preview, 600);
        touch(control.seekBar, MotionEvent.ACTION_DOWN, 2700);
        // 2700 on the bar is 700 ms into clip #1's part, plus its 600 ms trim start, giving source
        // 1300.
        drawAt(preview, 1300);
        touch(control.seekBar, MotionEvent.ACTION_UP, 2700);
        // A tap in the other clip's part switches to that clip and plays it at the tapped time.
        touch(control.seekBar, MotionEvent.ACTION_DOWN, 1300);
        touch(control.seekBar, MotionEvent.ACTION_UP, 1300);
        drawAt(preview, 1300);
        assertEquals(0, preview.playerFragment.currentIndex);
    }

    /** Played to a clip's trim end, the preview moves on to the next clip, its controls ready; played to it again, again. */
    @Test
    public void playsOnIntoNextClip() throws Exception {
        // 0.25 * 2000 = 500 and 0.5 * 2000 = 1000 ms; clip #0's part of the bar is then 500 ms
        // long.
        trim(0.25f, 0.5f); // clip #0 keeps 0.5-1 s
        EditInfoFragment control = preview.controlFragment;
        for (int round = 0; round < 2; round++) {
            control.playToggle.performClick();
            // Draws until playback crosses clip #0's trim end and the player switches to index 1,
            // for at most 40 draws.
            for (int i = 0; i < 40 && preview.playerFragment.currentIndex != 1; i++) {
                draw(preview, 1);
            }
            // Two more draws let the controls' updates after the switch run before they are
            // checked.
            draw(preview, 2);
            assertEquals(1, preview.playerFragment.currentIndex);
            assertTrue(control.playToggle.isEnabled() && control.seekBar.isEnabled());
            // A tap in clip #0's part of the bar: back to its 0.8 s.
            touch(control.seekBar, MotionEvent.ACTION_DOWN, 300);
            touch(control.seekBar, MotionEvent.ACTION_UP, 300);
            drawAt(preview, 800);
        }
    }

    /** The host's GL thread draws what the decoder renders, {@code frames} times. */
    void draw(Activity activity, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            // The sleep gives the decoder thread time to deliver a frame; the idle after the draw
            // runs what it posted to the main thread.
            Thread.sleep(30);
            ((BasePlaybackActivity) activity).playerFragment.previewView.renderer.onDrawFrame(null);
            idle();
        }
    }

    /** Draws until the player, whose thread seeks, stands at {@code ms}, and once more. */
    void drawAt(Activity activity, long ms) throws Exception {
        // Stops only when the time equals ms exactly; after 200 draws the loop gives up and the
        // assertion below fails.
        for (int i = 0; i < 200 && ((BasePlaybackActivity) activity).playerFragment.currentPlaybackTime() != ms; i++) {
            draw(activity, 1);
        }
        // One more draw so the updates posted on reaching ms run before the time is checked.
        draw(activity, 1);
        assertEquals(ms, ((BasePlaybackActivity) activity).playerFragment.currentPlaybackTime());
    }

    /** Speed: the audio track's speeds enable the menu; x1/2 over 0.5-1.5 s is saved with the clip and played so. */
    @Test
    public void changeSpeed() throws Exception {
        ChangeSpeedActivity speed = start(preview, preview.toolPanelFragment.speedButton, ChangeSpeedActivity.class);
        // Playback is started so the supported speeds get filled in; the second click pauses again
        // once they are set or 40 draws have passed.
        speed.controlsFragment.toggleButton.performClick();
        for (int i = 0; i < 40 && speed.changeSpeedFragment.supportedSpeeds == null; i++) {
            draw(speed, 1);
        }
        speed.controlsFragment.toggleButton.performClick();
        assertEquals(Arrays.asList(PlaybackSpeed.values()), speed.changeSpeedFragment.supportedSpeeds);
        speed.changeSpeedFragment.halfSpeedLayout.performClick();
        SpeedRangeView range = speed.controlsFragment.speedRangeView;
        // On the 2 s clip, 0.25 and 0.75 of the range are 500 and 1500 ms, the times committed on
        // the next line.
        range.setLeftProgress(0.25f);
        range.setRightProgress(0.75f);
        speed.onRangeCommitted(500, 1500, range.getPlayRate());
        speed.changeSpeedFragment.doneLayout.performClick();
        String json = finish(speed, preview);
        assertTrue(json, json.contains("\"ActionType\":3,\"EditFileIndex\":0,\"StartTimeMS\":500,\"EndTimeMS\":1500,\"PlayRate\":0.5"));
        // Back in the preview, playback enters the range at half speed.
        preview.controlFragment.playToggle.performClick();
        // Polls the native player's speed until it leaves 1 as playback enters the 500-1500 ms
        // range.
        for (int i = 0; i < 40 && preview.playerFragment.player.nativePlayer.speed == 1f; i++) {
            draw(preview, 1);
        }
        assertEquals(0.5f, preview.playerFragment.player.nativePlayer.speed, 0f);
    }

    @Test
    public void trimming() throws Exception {
        // The 2 s clip keeps 0.5-1 s: the cut-away parts are saved.
        String json = trim(0.25f, 0.5f);
        // The 1000-2000 ms piece past the kept range is saved as cut away; the kept range's start
        // shows up in the player's config.
        assertTrue(json, json.contains("\"IsDelete\":false,\"ActionType\":1,\"EditFileIndex\":0,\"StartTimeMS\":1000,\"EndTimeMS\":2000"));
        assertEquals(500, preview.playerFragment.movieConfig.trimRange.start);
    }

    /** Trim from the preview's tool button keeps {@code left}-{@code right} of the current clip; returns the saved history. */
    String trim(float left, float right) throws Exception {
        TrimmingActivity trim = start(preview, preview.toolPanelFragment.trimButton, TrimmingActivity.class);
        SelectTrimRangeView range = trim.controlsFragment.selectRangeView;
        range.setLeftProgress(left);
        range.setRightProgress(right);
        // The progress is turned into milliseconds and truncated to long: on a 2 s clip, 0.25 *
        // 2000 = 500.
        trim.onRangeCommitted((long) (left * range.timeMax), (long) (right * range.timeMax));
        trim.doneButton.performClick();
        return finish(trim, preview);
    }

    /** Frame's sheet starts Rotate; a tap on the right button turns 0.2 degrees, the done bar saves it. */
    @Test
    public void frameRotate() throws Exception {
        FrameActivity frame = start(preview, preview.toolPanelFragment.frameButton, FrameActivity.class);
        // Rotate is started from the frame screen, so its result goes back there and not to the
        // preview.
        RotateActivity rotate = start(frame, frame.mainFragment.rotateRow, RotateActivity.class);
        View right = rotate.rotateFragment.rotateRightButton;
        // A down then an up 9 ms later is one short press on the button, expected to turn 0.2
        // degrees.
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        right.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        rotate.rotateFragment.doneBar.performClick();
        String json = finish(rotate, frame);
        assertTrue(json, json.contains("\"RotateDegree\":0.2"));
        // Back leaves the frame screen, which finish expects to close with RESULT_OK, handing the
        // edit on to the preview.
        frame.onBackPressed();
        finish(frame, preview);
        assertEquals(0.2f, preview.playerFragment.previewView.getRotateDegree(), 1e-4);
    }

    /** Frame's sheet starts Expend; a pinch (span x5) zooms the view, the bar saves the FOV. */
    @Test
    public void frameExpend() throws Exception {
        FrameActivity frame = start(preview, preview.toolPanelFragment.frameButton, FrameActivity.class);
        ExpendActivity expend = start(frame, frame.mainFragment.expendRow, ExpendActivity.class);
        View view = expend.playerFragment.previewView;
        // Pointer 0 goes down first; 0x100 puts pointer index 1 into the action (the index sits
        // from bit 8), so the second finger goes down and up by itself.
        view.dispatchTouchEvent(pinch(0, MotionEvent.ACTION_DOWN, 100));
        view.dispatchTouchEvent(pinch(10, MotionEvent.ACTION_POINTER_DOWN | 0x100, 100));
        for (int i = 1; i <= 4; i++) {
            // The span grows 200, 300, 400, 500 over the moves: from 100 at the second finger's
            // down to 500 at its up, the x5 pinch.
            view.dispatchTouchEvent(pinch(10 + 20 * i, MotionEvent.ACTION_MOVE, 100 + 100 * i));
        }
        view.dispatchTouchEvent(pinch(200, MotionEvent.ACTION_POINTER_UP | 0x100, 500));
        // One draw after the gesture, before the bar saves the zoom.
        expend.playerFragment.previewView.renderer.onDrawFrame(null);
        idle();
        expend.bottomBar.performClick();
        String json = finish(expend, frame);
        assertTrue(json, json.contains("\"CropScaleRatio\":0.517"));
        frame.onBackPressed();
        finish(frame, preview);
        assertEquals(0.517f, preview.playerFragment.fovScale, 1e-3);
    }

    /** Two fingers at distance {@code span} (pointer 1 only for actions past a plain down). */
    static MotionEvent pinch(long time, int action, float span) {
        // Pointer 0 keeps id 0 and stays at (20, 20); pointer 1 sits span to its right, so their
        // distance is exactly span.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        coords[0].x = coords[0].y = 20;
        coords[1].x = 20 + span;
        coords[1].y = 20;
        // A plain ACTION_DOWN carries only pointer 0; every other action carries both fingers.
        return MotionEvent.obtain(0, time, action, action == MotionEvent.ACTION_DOWN ? 1 : 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The preview's aspect-ratio dialog: 16:9 (the encoder takes 1920x1920) is saved as crop type 1. */
    @Test
    public void aspectRatio() throws Exception {
        // The encoder sizes are stored before the preview's surface and the dialog come up.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("encoder_width_support", 1920)
                .putInt("encoder_height_support", 1920).commit();
        surface(preview);
        preview.controlFragment.resolutionToggle.performClick();
        preview.controlFragment.dialog.findViewById(R.id.aspect_ratio_16_9).performClick();
        idle();
        // No result to hand back here: the dialog's choice is written to the history at once.
        String json = new String(Files.readAllBytes(new File(app.getFilesDir(), "EditFile/EditHistory.json").toPath()));
        assertTrue(json, json.contains("\"ActionType\":5,\"CropType\":1}"));
    }

    /** Frame's sheet starts Tracking from 0.3 s: pick a target, start, the played frames are tracked, stop, done saves them. */
    @Test
    public void frameTracking() throws Exception {
        FrameActivity frame = start(preview, preview.toolPanelFragment.frameButton, FrameActivity.class);
        String json = track(frame);
        assertTrue(json, json.contains("EditFile\\/tracking_0\",\"IsDelete\":false,\"ActionType\":2,\"EditFileIndex\":0,\"StartFrame\":9"));
        // The frame screen reads the file back: one record a frame from the first tracked frame to the last.
        FrameSource saved = frame.playerFragment.trackingResult;
        // The frame screen loads the tracked range from the saved file.
        assertTrue(saved.startTime >= 8 && saved.endTime > saved.startTime);
        // Bytes checked against the tracked frame range: with startTime 9 and endTime 12, (12 - 9
        // + 2) * 32 = 160.
        assertEquals((saved.endTime - saved.startTime + 2) * 32, new File(app.getFilesDir(), "EditFile/tracking_0").length());
        // and replays it: played into the range, the view turns toward the saved values.
        frame.controlsFragment.toggleButton.performClick();
        PreviewRenderer replay = frame.playerFragment.previewView.renderer;
        // Plays, for at most 40 draws, until the replay sets the pointer rotation's x from the
        // saved values.
        for (int i = 0; i < 40 && replay.lastPointerQuat.x == 0; i++) {
            draw(frame, 1);
        }
        assertTrue(replay.lastPointerQuat.x > 0);
    }

    /** Tracking on {@code frame} from 0.3 s: pick a target, start, track the played frames, stop, done; the saved history. */
    String track(FrameActivity frame) throws Exception {
        nu.pattern.OpenCV.loadLocally(); // the device's OpenCV library, which trackerCSRT links
        TrackingActivity track = start(frame, frame.mainFragment.trackingRow, TrackingActivity.class);
        for (int i = 0; i < 200 && (track.playerFragment.player == null || !track.playerFragment.player.ready); i++) {
            idle(); // a seek before the player thread has prepared is dropped
        }
        idle();
        // Tracking starts from 300 ms, reached through a released seek as in playback.
        seek(track.controlsFragment.seekBar, 300);
        drawAt(track, 300);
        View view = track.playerFragment.previewView;
        // A tap at the centre of the 320x240 surface picks the target there.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 120, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 160, 120, 0));
        idle();
        // The panel starts tracking with playback.
        track.trackingFragment.panel.performClick();
        PreviewRenderer renderer = track.playerFragment.previewView.renderer;
        // Tracking runs beside playback: on a busy machine fewer of the played frames get tracked.
        for (int i = 0; i < 400 && track.controlsFragment.trackingRangeView.rightProgress < 0.9f
                && (renderer.trackingResults == null || renderer.trackingResults.pendingPoints.size() < 3); i++) {
            // Draws only when the texture has a new frame, so each draw feeds the tracker a frame
            // it has not seen; otherwise it just drains the looper and waits.
            if (SurfaceLink.hasFrame(renderer.surfaceTexture)) {
                draw(track, 1); // three frames tracked, a new frame each draw
            } else {
                idle();
            }
        }
        // The replay panel stops tracking before done saves.
        track.trackingFragment.replayPanel.performClick();
        idle();
        track.doneButton.performClick();
        return finish(track, frame);
    }

    /** Tracking reopened on the tracked clip shows reset and done; reset, then done, records the range deleted. */
    @Test
    public void trackingReset() throws Exception {
        FrameActivity frame = start(preview, preview.toolPanelFragment.frameButton, FrameActivity.class);
        track(frame);
        // Pausing and resuming the frame screen lets its sheet launch again, so its tracking row
        // can be clicked a second time.
        controllers.get(frame).pause().resume(); // back from Tracking, the sheet launches again
        TrackingActivity track = start(frame, frame.mainFragment.trackingRow, TrackingActivity.class);
        // Opened on a clip that already has a tracked range, the screen shows reset next to done.
        assertEquals(View.VISIBLE, track.resetButton.getVisibility());
        assertEquals(View.VISIBLE, track.doneButton.getVisibility());
        track.resetButton.performClick();
        idle();
        assertEquals(View.INVISIBLE, track.resetButton.getVisibility());
        track.doneButton.performClick();
        String json = finish(track, frame);
        // The saved range's delete comes last, with no new range after it.
        assertTrue(json, json.matches(".*\"IsDelete\":true,\"ActionType\":2,\"EditFileIndex\":0,\"StartFrame\":9,\"EndFrame\":\\d+}]}"));
        // After the delete, clip 0 no longer has a tracking range.
        assertFalse(EditData.getInstance(app).getEditRange(0).hasTrackingRange());
    }

    /** A finger down or up ({@code action}) on {@code bar} where it shows {@code ms}, the bar laid out at 10 ms a pixel. */
    static void touch(SeekBar bar, int action, int ms) {
        // Lays the bar out so each pixel is 10 ms: with a 3800 ms max, the track is 380 px wide
        // between the paddings.
        bar.layout(0, 0, bar.getPaddingLeft() + bar.getMax() / 10 + bar.getPaddingRight(), 48);
        // x is paddingLeft + ms / 10, so ms 2700 lands 270 px into the track; y 24 is the middle
        // of the 48 px height.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getPaddingLeft() + ms / 10f, 24, 0));
    }

    /** A finger's tap on {@code view}. */
    static void tap(View view) {
        // Real touch events, unlike performClick, take the path a finger takes; the playback test
        // relies on this for the toggle.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** A touch of {@code bar} released at {@code ms}. */
    static void seek(SeekBar bar, int ms) {
        // Calls the app's listener directly as a drag would: start, new progress, stop, so
        // stopping reads the released position without touch events.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        drag.onStopTrackingTouch(bar);
    }
}
