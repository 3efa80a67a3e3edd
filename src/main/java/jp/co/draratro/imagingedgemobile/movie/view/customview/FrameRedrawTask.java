/*
 * Runnable that asks the PreviewSurfaceView behind its frame-time provider to redraw.
 * GLSurfaceView accepts requestRender from any thread, so this task can be posted anywhere.
 */
package jp.co.draratro.imagingedgemobile.movie.view.customview;

public final class FrameRedrawTask implements Runnable {

    public final PreviewSurfaceView.FrameTimeProvider owner;

    public FrameRedrawTask(PreviewSurfaceView.FrameTimeProvider owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.getSurfaceView().requestRender();
    }

}
