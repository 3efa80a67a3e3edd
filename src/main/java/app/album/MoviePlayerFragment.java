/*
 * Plays one video into a TextureView, with a seek bar, time text, a play toggle and rewind and
 * forward buttons. onAttach takes the host callback and the VideoItem stored under the
 * "movie_info" argument, and onCreate makes the Handler. onCreateView binds the views, creates the
 * MediaPlayer and passes surface, layout and button events to listener classes that read this
 * fragment's public fields. startPlayback and pausePlayback keep the toggle, its icon and a 300 ms
 * progress loop in step with the player. adjustVideoSize fits the TextureView inside the
 * aspectSpace area.
 */
package app.album;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import util.FragmentTransactions;
import jp.co.draratro.imagingedgemobile.movie.R;
import app.movie.core.MediaUtils;
import app.video.VideoItem;

/**
 * 映像プレイヤー
 * 再生の切り替えを行える。
 */
public final class MoviePlayerFragment extends androidx.fragment.app.Fragment {
    /**
     * 再生コントロールバー
     */
    public SeekBar seekBar;
    public TextView timeText;
    public ToggleButton playToggle;
    public ImageButton rewindButton;
    public ImageButton forwardButton;
    /**
     * 映像を表示するtextureView
     */
    public TextureView textureView;
    /**
     * 表示領域のサイズを取得するためのSpace
     */
    public Space aspectSpace;
    /**
     * Created on every onCreateView call, before the early return for a missing movie.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Created in onCreate and used by the progress loop; onStop and pausePlayback remove all of
     * its messages.
     */
    public Handler handler = null;

    /**
     * 再生する映像の情報
     */
    public VideoItem movieInfo;

    public PlayerCallbacks callbacks;

    /**
     * ホストへのコールバック
     */
    public interface PlayerCallbacks {
        void onPlaybackFinished();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stays null when the host does not implement PlayerCallbacks; onDetach clears it again.
        if (context instanceof PlayerCallbacks) {
            callbacks = (PlayerCallbacks) context;
        } else {
            callbacks = null;
        }
        Bundle args = getArguments();
        if (args != null) {
            // movieInfo stays null without arguments, which leaves the controls without listeners
            // and makes adjustVideoSize return early.
            movieInfo = (VideoItem) args.getSerializable("movie_info");
        }
    }

    @Override
    public void onCreate(Bundle flags) {
        super.onCreate(flags);
        handler = new Handler();
    }

    /**
     * ツリーを構築する
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View frame = inflater.inflate(R.layout.fragment_player, container, false);
        //コントロールバーの設定
        seekBar = frame.findViewById(R.id.seekBar);
        timeText = frame.findViewById(R.id.timeText);
        playToggle = frame.findViewById(R.id.playToggle);
        rewindButton = frame.findViewById(R.id.rewindButton);
        forwardButton = frame.findViewById(R.id.forwardButton);
        textureView = frame.findViewById(R.id.player_texture);
        aspectSpace = frame.findViewById(R.id.aspectSpace);

        //レイアウトの変化を拾うためにリスナを設定
        container.getViewTreeObserver().addOnGlobalLayoutListener(new PlayerLayoutListener(this));
        // The player and the surface listener are set up even when movieInfo is null; only the
        // rotation and control listeners below need the movie.
        mediaPlayer = new MediaPlayer();
        textureView.setSurfaceTextureListener(new PlayerSurfaceListener(this));
        if (movieInfo == null) {
            return frame;
        }
        // The item's progress value is used as the rotation in degrees, and adjustVideoSize passes
        // the same value to MediaUtils.exifOrientation.
        textureView.setRotation(movieInfo.progress);
        //play / pause
        playToggle.setOnCheckedChangeListener(new PlayToggleListener(this));
        //rew / ff
        rewindButton.setOnClickListener(new RewindClickListener(this));
        forwardButton.setOnClickListener(new ForwardClickListener(this));
        return frame;
    }

    /**
     * 停止
     */
    @Override
    public void onStop() {
        super.onStop();
        // Removing every handler message ends the progress loop when the fragment stops.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * 再生を停止し、UIを更新
     */
    public void pausePlayback() {
        // Does nothing before onCreateView has created the player and the toggle.
        if (mediaPlayer != null && playToggle != null) {
            mediaPlayer.pause();
            playToggle.setBackground(playToggle.getContext().getDrawable(R.drawable.ic_play_white_gl));
            // Removing the handler messages ends the progress loop at once; unchecking the toggle
            // also stops it, since the loop only reposts while the toggle is checked.
            handler.removeCallbacksAndMessages(null);
            playToggle.setChecked(false);
        }
    }

    /**
     * 再生を開始し、UIを更新、更新処理を開始する
     */
    public void startPlayback() {
        if (mediaPlayer != null && playToggle != null) {
            // The toggle is checked before the loop is posted, because the loop keeps reposting
            // only while the toggle stays checked.
            playToggle.setChecked(true);
            playToggle.setBackground(playToggle.getContext().getDrawable(R.drawable.ic_pause_white_gl));
            mediaPlayer.start();
            // The size is adjusted only when start() left the player playing, using the width and
            // height the player reports.
            if (mediaPlayer.isPlaying()) {
                adjustVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            }
            //再生状態の更新（0.3秒）
            handler.post(new Runnable() {
                @Override
                public void run() {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    timeText.setText(MediaUtils.formatDuration(mediaPlayer.getCurrentPosition())
                            + "/" + MediaUtils.formatDuration(mediaPlayer.getDuration()));
                    if (playToggle.isChecked()) {
                        handler.postDelayed(this, 300);
                    }
                }
            });
        }
    }

    /**
     * 映像サイズに合わせてTextureViewのサイズを調整する
     */
    public void adjustVideoSize(final int videoWidth, final int videoHeight) {
        // Returns early before the views exist or when there is no movie.
        if ((null == textureView || null == aspectSpace || null == movieInfo)) {
            return;
        }
        // Height over width, below 1 for wide video; for example, 1600x900 gives 0.5625.
        final double videoRatio = (double) videoHeight / videoWidth;
        //画面サイズを取得
        int viewWidth = aspectSpace.getWidth();
        int viewHeight = aspectSpace.getHeight();
        //回転していない場合は入れ替え
        if (!FragmentTransactions.isRotated(MediaUtils.exifOrientation(movieInfo.progress))) {
            int x = viewHeight;
            viewHeight = viewWidth;
            viewWidth = x;
        }

        // Wide video: scale to the view height. Example: view 2000x800 and video 1600x900 give
        // ratio 0.5 and scaledWidth 450, which fits, so viewWidth becomes 450 and the params get
        // width 800 and height 450.
        if (videoRatio < 1) {
            final float ratio = (float) viewHeight / videoWidth;
            final int scaledWidth = Math.round(videoHeight * ratio);
            if (viewWidth >= scaledWidth) {
                viewWidth = scaledWidth;
            } else {
                viewHeight = Math.round(((float) viewWidth / scaledWidth) * viewHeight);
            }
        } else {
            // Tall video: scale to the view width. Example: view 800x300 and video 900x1600 give
            // ratio 0.5 and scaledHeight 450, which overflows 300, so viewWidth becomes
            // round(300/450*800) = 533.
            final float ratio = (float) viewWidth / videoHeight;
            final int scaledHeight = Math.round(videoWidth * ratio);
            if (viewHeight < scaledHeight) {
                viewWidth = Math.round(((float) viewHeight / scaledHeight) * viewWidth);
            } else {
                viewHeight = scaledHeight;
            }
        }

        //TextureViewのサイズ変更（幅と高さは入れ替えて設定する）
        ViewGroup.MarginLayoutParams mp = (ConstraintLayout.LayoutParams) textureView.getLayoutParams();
        // Width and height are set exchanged, matching the frame used in the fit above.
        mp.width = viewHeight;
        mp.height = viewWidth;
        textureView.setLayoutParams(mp);
    }
}
