/*
 * Closes the RegionManager dialog on any button click, reaching the manager through the
 * RegionCallback given to the constructor.
 */
package app.movie.core;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final DialogHolder.Callback listener;

    public CancelClickListener(RegionManager.RegionCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((RegionManager.RegionCallback) listener).regionManager.closeDialog();
    }
}
