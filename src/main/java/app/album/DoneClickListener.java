/*
 * Connects the bottom panel's done bar to the panel's callbacks; only the panel is kept, and its
 * callbacks field is read anew on every tap.
 */
package app.album;

import android.view.View;

/**
 * Listener object for panel region.
 */
public final class DoneClickListener implements View.OnClickListener {
    public final app.album.BottomPanelFragment panel;

    public DoneClickListener(BottomPanelFragment panel) {
        this.panel = panel;
    }

    /**
     * Every tap on the done bar is forwarded to the panel's callbacks as a panel click.
     */
    @Override
    public final void onClick(View v) {
        panel.callbacks.onDoneClicked();
    }
}
