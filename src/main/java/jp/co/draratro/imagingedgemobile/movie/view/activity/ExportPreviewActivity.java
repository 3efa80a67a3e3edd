/*
 * Plays back one exported movie file, named by the EXPORT_PATH extra, on a SurfaceView with a
 * play/pause toggle, a seek bar and a position label. onCreate builds the views and listeners and
 * prepares a MediaPlayer asynchronously from the media-store URI of that path. The prepared
 * callback records the duration, seeks to savedPosition and sizes the surface. A repeating task
 * posted on the toggle keeps the label and seek bar in step with the player. The surface callback
 * and onPause share isActive, savedPosition and videoSized to stop and reload playback when the
 * surface goes away and comes back, and headset unplug and media unmount broadcasts pause a
 * playing movie.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.File;
import java.io.IOException;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.R;

import logging.Logger;
import app.movie.core.MediaEventReceiver;
import app.movie.core.MediaUtils;
import media.MediaStoreHelper;
import app.movie.ui.BasePermissionActivity;

public class ExportPreviewActivity extends BasePermissionActivity implements MediaEventReceiver.MediaEventListener {
    public String exportPath;
    public MediaPlayer mediaPlayer;
    public ToggleButton playToggle;
    public SeekBar seekBar;
    public Toolbar toolbar;
    public SurfaceView videoSurface;
    public TextView timeText = null;
    /**
     * Receives the unmount and headset broadcasts registered in onCreate and reports them through
     * the MediaEventListener callbacks below. onDestroy unregisters it and drops the reference.
     */
    public MediaEventReceiver receiver = new MediaEventReceiver(this);
    public int duration = 0;
    /**
     * Cleared by onPause and not set back anywhere in this class, so once the activity has been
     * paused, every later surfaceCreated reloads the player.
     */
    public boolean isActive = true;
    /**
     * Playback position in milliseconds, saved when the surface is destroyed and passed to seekTo
     * when the player reports it is prepared. It is zero on first start and reset to zero in
     * onDestroy.
     */
    public int savedPosition = 0;
    /**
     * Set once the surface has been fitted to the video, so whichever of surfaceCreated and
     * onPrepared gets there first does the sizing and the other skips it.
     */
    public boolean videoSized = false;

    /**
     * Ties the player to the preview surface's lifetime: it attaches the player when the surface
     * exists, and saves the position and stops playback when the surface is destroyed.
     */
    public final class PreviewSurfaceCallback implements SurfaceHolder.Callback {
        public PreviewSurfaceCallback() {
        }

        @Override // android.view.SurfaceHolder.Callback
        public final void surfaceCreated(SurfaceHolder surfaceHolder) {
            // The player renders only into the holder of a live surface, so the display is
            // attached again on each creation of the surface.
            ExportPreviewActivity.this.mediaPlayer.setDisplay(ExportPreviewActivity.this.videoSurface.getHolder());
            // Video dimensions stay zero until the player knows the stream, so sizing happens here
            // only if preparation has already finished; otherwise onPrepared does it.
            if (ExportPreviewActivity.this.mediaPlayer.getVideoWidth() > 0 && ExportPreviewActivity.this.mediaPlayer.getVideoHeight() > 0 && !ExportPreviewActivity.this.videoSized) {
                ExportPreviewActivity.this.videoSized = true;
                ExportPreviewActivity exportPreviewActivity = ExportPreviewActivity.this;
                ExportPreviewActivity.fitSurfaceToVideo(exportPreviewActivity, exportPreviewActivity.videoSurface, ExportPreviewActivity.this.mediaPlayer.getVideoWidth(), ExportPreviewActivity.this.mediaPlayer.getVideoHeight());
            }
            // Coming back from a pause: reload the player for the new surface
            if (!ExportPreviewActivity.this.isActive) {
                try {
                    // surfaceDestroyed left the player stopped, and it cannot play again without a
                    // reset and a new prepare, so the file path is set as the source again and
                    // prepare runs synchronously on this thread.
                    ExportPreviewActivity.this.mediaPlayer.reset();
                    ExportPreviewActivity.this.mediaPlayer.setDataSource(ExportPreviewActivity.this.exportPath);
                    ExportPreviewActivity.this.mediaPlayer.setDisplay(surfaceHolder);
                    ExportPreviewActivity.this.mediaPlayer.prepare();
                } catch (IOException e) {
                    Logger.log("mediaPlayer is error");
                    // If the movie cannot be reloaded, the screen closes.
                    ExportPreviewActivity.this.finish();
                }
            }
        }

        @Override // android.view.SurfaceHolder.Callback
        public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override // android.view.SurfaceHolder.Callback
        public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            if (ExportPreviewActivity.this.mediaPlayer != null) {
                // Saves the position so onPrepared can seek back to it once the player is prepared
                // again; after stop the player needs a new prepare before it can play.
                ExportPreviewActivity.this.savedPosition = ExportPreviewActivity.this.mediaPlayer.getCurrentPosition();
                ExportPreviewActivity.this.mediaPlayer.stop();
            }
        }
    }

    @Override // app.movie.ui.BasePermissionActivity
    public final void onPermissionsGranted() {
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The notice dialog has no click listener, so OK only dismisses it.
        new AlertDialog.Builder(this).setMessage(R.string.preview_restricted_operate_message).setPositiveButton(R.string.btn_ok, null).show();
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_UNMOUNTED");
        // Media mount broadcasts carry a file URI as data, and an intent with data matches only a
        // filter that names its scheme, so without this scheme the unmount event would never
        // arrive.
        intentFilter.addDataScheme("file");
        registerReceiver(this.receiver, intentFilter);
        // Headset plug intents carry no data, so they need their own filter without a scheme; both
        // filters feed the same receiver.
        registerReceiver(this.receiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        setContentView(R.layout.activity_preview);
        this.videoSurface = findViewById(R.id.videoSurface);
        ToggleButton toggleButton = findViewById(R.id.playToggle);
        this.playToggle = toggleButton;
        toggleButton.setContentDescription(getString(R.string.toggle_play));
        this.timeText = findViewById(R.id.timeText);
        this.seekBar = findViewById(R.id.seekBar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.toolbar = toolbar;
        if (getIntent() != null) {
            this.exportPath = getIntent().getStringExtra("EXPORT_PATH");
        } else {
            this.exportPath = "";
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether playback was running when the drag began, so that at the end of
            // the drag only a movie that was playing is resumed.
            public boolean wasPlaying;

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek. The refresh task's own setProgress calls arrive with
                // fromUser false and cause no seek. Progress is in milliseconds because onPrepared
                // sets the bar's maximum to the duration.
                if (fromUser) {
                    ExportPreviewActivity.this.mediaPlayer.seekTo(progress);
                    ExportPreviewActivity.this.timeText.setText(MediaUtils.formatDuration(progress) + " / " + MediaUtils.formatDuration(ExportPreviewActivity.this.duration));
                }
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public final void onStartTrackingTouch(SeekBar bar) {
                // Playback is paused for the whole drag, so every seekTo from onProgressChanged
                // acts on a paused player.
                this.wasPlaying = ExportPreviewActivity.this.mediaPlayer.isPlaying();
                if (ExportPreviewActivity.this.mediaPlayer.isPlaying()) {
                    ExportPreviewActivity.this.mediaPlayer.pause();
                }
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public final void onStopTrackingTouch(SeekBar bar) {
                if (this.wasPlaying) {
                    ExportPreviewActivity.this.mediaPlayer.start();
                }
            }
        });
        this.toolbar.inflateMenu(R.menu.menu_preview);
        this.toolbar.setNavigationIcon(R.drawable.aeone_navigation_back_s);
        this.toolbar.setNavigationContentDescription(R.string.back_button);
        this.toolbar.setTitle(R.string.export_preview_title);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                ExportPreviewActivity.this.finish();
            }
        });
        this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override // androidx.appcompat.widget.Toolbar.OnMenuItemClickListener
            public final boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() != R.id.menu_item_share) {
                    return false;
                }
                // Sharing pauses the movie and shows the play icon but leaves the toggle's checked
                // state unchanged; the toggle listener decides from the player's state, not from
                // that flag.
                if (ExportPreviewActivity.this.mediaPlayer.isPlaying()) {
                    ExportPreviewActivity.this.mediaPlayer.pause();
                    ExportPreviewActivity.this.playToggle.setBackgroundResource(R.drawable.aeone_play);
                    ExportPreviewActivity.this.playToggle.setContentDescription(ExportPreviewActivity.this.getString(R.string.toggle_play));
                }
                ExportPreviewActivity exportPreviewActivity = ExportPreviewActivity.this;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("video/mp4");
                new File(exportPreviewActivity.exportPath);
                // The chooser gets the media-store URI of the exported file as the stream extra,
                // typed as MP4.
                intent.putExtra("android.intent.extra.STREAM", MediaStoreHelper.getMediaUri(exportPreviewActivity.exportPath, false));
                intent.putExtra("android.intent.extra.SUBJECT", "Share");
                StringBuilder sb = new StringBuilder();
                sb.append("I have successfully share my message through my app");
                intent.putExtra("android.intent.extra.TEXT", sb.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent createChooser = Intent.createChooser(intent, null);
                // Keeps this app's SplashActivity out of the chooser's list of targets.
                createChooser.putExtra("android.intent.extra.EXCLUDE_COMPONENTS", new ComponentName[]{new ComponentName(exportPreviewActivity, SplashActivity.class)});
                exportPreviewActivity.startActivity(createChooser);
                return true;
            }
        });
        // Refreshes the time label and the seek bar every 30 ms
        final Runnable runnable = new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                MediaPlayer player = ExportPreviewActivity.this.mediaPlayer;
                if (player != null) {
                    int currentPosition = player.getCurrentPosition();
                    long position = currentPosition;
                    TextView view = ExportPreviewActivity.this.timeText;
                    if (view != null) {
                        view.setText(MediaUtils.formatDurationLong(position) + " / " + MediaUtils.formatDuration(ExportPreviewActivity.this.duration));
                    }
                    ExportPreviewActivity.this.seekBar.setProgress(currentPosition);
                }
                // The task re-posts itself on every run, whether or not a player exists, so the
                // null check above is what skips the updates once onDestroy has cleared
                // mediaPlayer.
                ExportPreviewActivity.this.playToggle.postDelayed(this, 30L);
            }
        };
        this.playToggle.postDelayed(runnable, 30L);
        this.playToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override // android.widget.CompoundButton.OnCheckedChangeListener
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // isChecked is ignored: the player's own state decides whether this press pauses
                // or starts. This keeps the icon right even after share or onPause paused the
                // movie without changing the checked state.
                if (ExportPreviewActivity.this.mediaPlayer.isPlaying()) {
                    ExportPreviewActivity.this.mediaPlayer.pause();
                    ExportPreviewActivity.this.playToggle.setBackgroundResource(R.drawable.aeone_play);
                    ExportPreviewActivity.this.playToggle.setContentDescription(ExportPreviewActivity.this.getString(R.string.toggle_play));
                    return;
                }
                ExportPreviewActivity.this.mediaPlayer.start();
                ExportPreviewActivity.this.playToggle.setBackgroundResource(R.drawable.aeone_pause);
                ExportPreviewActivity.this.playToggle.setContentDescription(ExportPreviewActivity.this.getString(R.string.toggle_pause));
            }
        });
        getApplicationContext();
        new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        MediaPlayer mediaPlayer = new MediaPlayer();
        this.mediaPlayer = mediaPlayer;
        // The surface callback is added after the player exists, because surfaceCreated
        // dereferences mediaPlayer straight away.
        this.videoSurface.getHolder().addCallback(new PreviewSurfaceCallback());
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // When getMediaUri returns null, no source is set and the player is not prepared here.
            Uri mediaUri = MediaStoreHelper.getMediaUri(this.exportPath, false);
            if (mediaUri != null) {
                this.mediaPlayer.setDataSource(ColloApplication.instance, mediaUri, null);
                this.mediaPlayer.prepareAsync();
                // The listener is registered after prepareAsync, but the prepared event comes
                // through the player's event handler on this thread's looper, so it cannot fire
                // before onCreate returns.
                this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override // android.media.MediaPlayer.OnPreparedListener
                    public final void onPrepared(MediaPlayer player) {
                        // The parent must already be laid out to size the surface. If it has no
                        // size yet, videoSized stays false and a later surfaceCreated can do the
                        // sizing.
                        if (!ExportPreviewActivity.this.videoSized) {
                            View view = (ViewGroup) ExportPreviewActivity.this.videoSurface.getParent();
                            if (view.getWidth() > 0 && view.getHeight() > 0) {
                                ExportPreviewActivity.this.videoSized = true;
                                ExportPreviewActivity.fitSurfaceToVideo(ExportPreviewActivity.this, ExportPreviewActivity.this.videoSurface, ExportPreviewActivity.this.mediaPlayer.getVideoWidth(), ExportPreviewActivity.this.mediaPlayer.getVideoHeight());
                            }
                        }
                        ExportPreviewActivity.this.duration = ExportPreviewActivity.this.mediaPlayer.getDuration();
                        // Seeks to savedPosition, which is zero on the first preparation, so
                        // playback resumes where the destroyed surface left it.
                        ExportPreviewActivity.this.mediaPlayer.seekTo(ExportPreviewActivity.this.savedPosition);
                        ExportPreviewActivity.this.timeText.setText(MediaUtils.formatDuration(ExportPreviewActivity.this.mediaPlayer.getCurrentPosition()) + " / " + MediaUtils.formatDuration(ExportPreviewActivity.this.duration));
                        // The seek bar now runs from 0 to the duration in milliseconds, so player
                        // positions serve directly as progress values.
                        ExportPreviewActivity.this.seekBar.setMax(ExportPreviewActivity.this.duration);
                    }
                });
            }
        } catch (IOException e) {
            Logger.log("IO error" + e);
        }
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override // android.media.MediaPlayer.OnCompletionListener
            public final void onCompletion(MediaPlayer player) {
                // At the end the movie jumps back to the start and plays again, so playback loops
                // until it is paused.
                ExportPreviewActivity.this.mediaPlayer.seekTo(0);
                ExportPreviewActivity.this.mediaPlayer.start();
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A single unregister removes every filter registered for this receiver, which covers both
        // registrations made in onCreate.
        unregisterReceiver(this.receiver);
        this.receiver = null;
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
        // The player is released after an optional stop. Nulling the field lets the refresh task
        // and the broadcast handlers see that no player exists.
        this.mediaPlayer.release();
        this.savedPosition = 0;
        this.mediaPlayer = null;
    }

    @Override // app.movie.core.MediaEventReceiver.MediaEventListener
    public final void onHeadsetUnplugged() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Pause and share leave the toggle as it was, so its checked state may already be
            // false; toggle always reaches the listener, which pauses the playing movie.
            this.playToggle.toggle();
            this.playToggle.setContentDescription(getString(R.string.toggle_play));
        }
    }

    @Override // app.movie.core.MediaEventReceiver.MediaEventListener
    public final void onMovieDeleted(String action) {
    }

    @Override // app.movie.core.MediaEventReceiver.MediaEventListener
    public final void onMediaUnmounted() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Pause and share leave the toggle as it was, so its checked state may already be
            // false; toggle always reaches the listener, which pauses the playing movie.
            this.playToggle.toggle();
            this.playToggle.setContentDescription(getString(R.string.toggle_play));
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            this.playToggle.setBackgroundResource(R.drawable.aeone_play);
            this.playToggle.setContentDescription(getString(R.string.toggle_play));
        }
        // With isActive cleared, the next surfaceCreated resets and re-prepares the player that
        // surfaceDestroyed stopped.
        this.isActive = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The exported file may have been removed while this screen was in the background; if it
        // no longer exists, the screen closes.
        if (!new File(this.exportPath).exists()) {
            finish();
        }
    }

    /** Sizes the surface to the video's aspect ratio inside its parent and centres it with margins. */
    public static void fitSurfaceToVideo(ExportPreviewActivity exportPreviewActivity, SurfaceView surfaceView, int videoWidth, int videoHeight) {
        int margin;
        ViewGroup viewGroup = (ViewGroup) surfaceView.getParent();
        int width = viewGroup.getWidth();
        int height = viewGroup.getHeight();
        // Nothing changes while the parent has no measured size, because there is no box yet to
        // fit the video into.
        if (width > 0 && height > 0) {
            // The cast requires the surface to sit directly in a FrameLayout, whose params carry
            // the margins set below.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            float videoRatio = (float) videoWidth / videoHeight;
            float parentWidth = width;
            float parentHeight = height;
            float parentRatio = parentWidth / parentHeight;
            // A video larger than the parent in either dimension is scaled down to whichever of
            // the parent's width or height limits it. Example: parent 1080x1920 and video
            // 1920x1080 give ratios 0.5625 and about 1.78, so width 1080, height (int)(1080 /
            // 1.78) = 607, and top and bottom margins of (1920 - 607) / 2 = 656.
            if (videoWidth > width || videoHeight > height) {
                if (videoRatio > parentRatio) {
                    layoutParams.width = width;
                    int scaledHeight = (int) (parentWidth / videoRatio);
                    layoutParams.height = scaledHeight;
                    // Half the leftover space goes on each side to centre the surface; an odd
                    // leftover loses one pixel to integer division.
                    margin = (height - scaledHeight) / 2;
                    layoutParams.setMargins(0, margin, 0, margin);
                } else {
                    layoutParams.height = height;
                    int scaledWidth = (int) (parentHeight * videoRatio);
                    layoutParams.width = scaledWidth;
                    margin = (width - scaledWidth) / 2;
                    layoutParams.setMargins(margin, 0, margin, 0);
                }
            } else if (videoRatio < parentRatio) {
                // Multiplying before dividing keeps this integer scaling exact to the pixel.
                int scaledWidth = videoWidth * height / videoHeight;
                layoutParams.width = scaledWidth;
                layoutParams.height = height;
                margin = (width - scaledWidth) / 2;
                layoutParams.setMargins(margin, 0, margin, 0);
            } else {
                layoutParams.width = width;
                int scaledHeight = width * videoHeight / videoWidth;
                layoutParams.height = scaledHeight;
                margin = (height - scaledHeight) / 2;
                layoutParams.setMargins(0, margin, 0, margin);
            }
            surfaceView.setLayoutParams(layoutParams);
        }
    }
}
