/*
 * Ties the fragment's player to the texture view's surface. Once a surface exists, the player gets
 * it, the clip's content URI, the prepared and completion listeners, and then starts preparing
 * asynchronously. When the surface goes away, pending handler work is dropped and the player is
 * released and set to null, which the other player listeners read as nothing to do.
 */
package app.album;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

import logging.Logger;

/**
 * Opens the clip on the player once the texture has a surface, and releases the player with it.
 */
public final class PlayerSurfaceListener implements TextureView.SurfaceTextureListener {

    public final MoviePlayerFragment fragment;

    public PlayerSurfaceListener(MoviePlayerFragment owner) {
        fragment = owner;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Without a player or clip info the surface is left unused and nothing is opened.
        if (fragment.mediaPlayer == null || fragment.movieInfo == null) {
            return;
        }
        try {
            fragment.mediaPlayer.setSurface(new Surface(surface));
            fragment.mediaPlayer.setDataSource(fragment.requireContext(), fragment.movieInfo.getContentUri());
            fragment.mediaPlayer.setOnPreparedListener(new VideoPreparedListener(fragment));
            fragment.mediaPlayer.setOnCompletionListener(new VideoCompletionListener(fragment));
            // prepareAsync returns at once; setup goes on in VideoPreparedListener once the clip
            // is ready.
            fragment.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Logger.warn("IOException detected. e: " + e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (fragment.mediaPlayer != null) {
            // Queued work is removed before release, so no posted task reaches a released player.
            fragment.handler.removeCallbacksAndMessages(null);
            fragment.mediaPlayer.release();
            fragment.mediaPlayer = null;
        }
        // Returning true tells the texture view that the surface texture may be released now.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
