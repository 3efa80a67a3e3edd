/*
 * Hosts the frame editing tool on top of BasePlaybackActivity: it reports FRAME as its play mode
 * and, once initialized, puts a ControlBarFragment into the main fragment holder. Picking rotate,
 * expand or tracking from that fragment's sheet pauses the preview, clears the renderer's
 * rendering info and starts the matching activity for a result. The current movie index and
 * playback time are passed along, and the inherited isActive flag guards each launch.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import util.FragmentTransactions;
import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewRenderer;
import app.movie.core.EditorConfig;
import app.movie.ui.BasePlaybackActivity;
import app.album.ControlBarFragment;
import app.album.TrackingPreviewFragment;

public class FrameActivity extends BasePlaybackActivity implements ControlBarFragment.SheetCallback {
    public ControlBarFragment mainFragment;

    @Override // app.movie.ui.BasePlaybackActivity
    public final EditorConfig.EditTool getPlayMode() {
        return EditorConfig.EditTool.FRAME;
    }

    @Override // app.movie.ui.BasePlaybackActivity
    public final void onInitialized() {
        this.mainFragment = new ControlBarFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = FragmentTransactions.beginTransaction(fm, fm);
        ft.replace(R.id.mainFragmentHolder, this.mainFragment);
        ft.show(this.mainFragment);
        ft.commit();
    }

    @Override // app.movie.ui.BasePlaybackActivity
    public final void onPlayerReady() {
    }

    /**
     * Marks the launch as coming from this preview and passes the current movie index. The
     * playback time is added only when a player fragment exists, so the receiving screen may get
     * no current_time.
     */
    public final void putPreviewExtras(Intent intent) {
        intent.putExtra("from_preview_flag", true);
        intent.putExtra("current_play_movie_index", this.currentIndex);
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null) {
            intent.putExtra("current_time", trackingPreviewFragment.currentPlaybackTime());
        }
    }

    @Override // app.album.ControlBarFragment.SheetCallback
    public final void onRotateSelected() {
        // isActive is cleared before anything else, so further taps do nothing; this class never
        // sets it back.
        if (this.isActive) {
            this.isActive = false;
            TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
            if (trackingPreviewFragment != null) {
                trackingPreviewFragment.pausePlayer();
                PreviewRenderer previewRenderer = this.playerFragment.previewView.renderer;
                // The renderer's rendering info is cleared and dropped before the next screen
                // starts; the null check skips this when it is already gone.
                if (previewRenderer.renderingInfo != null) {
                    previewRenderer.renderingInfo.clear();
                    previewRenderer.renderingInfo = null;
                }
                Intent intent = new Intent(this, RotateActivity.class);
                putPreviewExtras(intent);
                // All three tools use request code 1.
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override // app.album.ControlBarFragment.SheetCallback
    public final void onExpendSelected() {
        // Follows the same sequence as onRotateSelected, but launches ExpendActivity.
        if (this.isActive) {
            this.isActive = false;
            TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
            if (trackingPreviewFragment != null) {
                trackingPreviewFragment.pausePlayer();
                PreviewRenderer previewRenderer = this.playerFragment.previewView.renderer;
                if (previewRenderer.renderingInfo != null) {
                    previewRenderer.renderingInfo.clear();
                    previewRenderer.renderingInfo = null;
                }
                Intent intent = new Intent(this, ExpendActivity.class);
                putPreviewExtras(intent);
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override // app.album.ControlBarFragment.SheetCallback
    public final void onTrackingSelected() {
        // Follows the same sequence as onRotateSelected, but launches TrackingActivity.
        if (this.isActive) {
            this.isActive = false;
            TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
            if (trackingPreviewFragment != null) {
                trackingPreviewFragment.pausePlayer();
                PreviewRenderer previewRenderer = this.playerFragment.previewView.renderer;
                if (previewRenderer.renderingInfo != null) {
                    previewRenderer.renderingInfo.clear();
                    previewRenderer.renderingInfo = null;
                }
                Intent intent = new Intent(this, TrackingActivity.class);
                putPreviewExtras(intent);
                startActivityForResult(intent, 1);
            }
        }
    }
}
