/*
 * Stores the clicked item index on the RegionManager without closing the dialog, so the confirm
 * handler can read it later.
 */
package app.movie.core;

import android.content.DialogInterface;

public final class SelectionClickListener implements DialogInterface.OnClickListener {
    public final DialogHolder.Callback listener;

    /**
     * Accepts only a RegionCallback, which keeps the cast in onClick valid.
     */
    public SelectionClickListener(RegionManager.RegionCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((RegionManager.RegionCallback) listener).regionManager.selectedIndex = which;
    }
}
