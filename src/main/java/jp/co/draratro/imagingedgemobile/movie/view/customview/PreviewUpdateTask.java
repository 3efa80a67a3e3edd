/*
 * Rebuilds the preview's GL textures for the current screen size, then posts a view resize to the
 * UI thread. run makes GLES calls, so it must execute on the GL thread. It needs the renderer's
 * gyro data, grid renderer and sphere renderer to exist.
 */
package jp.co.draratro.imagingedgemobile.movie.view.customview;

import android.app.Activity;
import android.graphics.Point;
import android.opengl.GLES20;

import app.dynamite.DynamiteUtils;
import jp.co.draratro.imagingedgemobile.movie.player.rendering.GlRenderer;
import gl.GridProgram;
import app.movie.core.MediaUtils;
import movieutil.MovieUtils;
import androidx.core.util.Pair;
import app.album.ResizeViewRunnable;
import app.album.TrackingPreviewFragment;

public final class PreviewUpdateTask implements Runnable {

    public final PreviewSurfaceView view;

    public PreviewUpdateTask(PreviewSurfaceView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        PreviewRenderer renderer = view.renderer;

        renderer.gyroData.getImgEisFov();
        // The sphere FBO textures are square, sized from the gyro data's R size.
        int imgEisSize = DynamiteUtils.getImgEisSize((int) renderer.gyroData.getPrmRSize());

        Pair<Integer, Integer> viewSize = MediaUtils.orderedPair(
            renderer.screenWidth,
            renderer.screenHeight,
            MovieUtils.isPortrait(renderer.aspectMode));

        int resizeVertexWidth = viewSize.first;
        int resizeVertexHeight = viewSize.second;
        // Texture slot 2 of the grid renderer is deleted and remade at the screen size, with width
        // and height ordered by the portrait flag. It uses screenWidth and screenHeight as they
        // stand before computePreviewSize below recomputes them.
        GLES20.glDeleteTextures(1, GlRenderer.toIntBuffer(
            renderer.gridRenderer.getTextureIdsFrom(2)));
        renderer.gridRenderer.makeTexture2D(resizeVertexWidth, resizeVertexHeight, 2);
        GridProgram gridRenderer = renderer.gridRenderer;
        int lastTextureIndex = gridRenderer.textureCount - 1;
        renderer.sphereEisRenderer.genFboTextures(
            gridRenderer.getTextureIds(),
            lastTextureIndex,
            imgEisSize,
            imgEisSize);
        renderer.gridRenderer.renderWidth = resizeVertexWidth;
        renderer.gridRenderer.renderHeight = resizeVertexHeight;
        // update view size
        PreviewSurfaceView.EventListener listener = view.eventListener;
        // Recomputes the fitted size, then the fragment resizes its view on the UI thread; nothing
        // is posted if the fragment has no activity.
        Point previewSize = PreviewSurfaceView.computePreviewSize(view);
        TrackingPreviewFragment fragment = (TrackingPreviewFragment) listener;
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new ResizeViewRunnable(fragment, previewSize));
        }
    }

}
