/*
 * Cancel handler for the reload dialog; it hands the clip-file map it was built with to the
 * preview activity.
 */
package app.movie.ui;

import android.content.DialogInterface;

import java.util.Map;
import java.util.TreeMap;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

public final class PreviewReloadCancelListener implements DialogInterface.OnCancelListener {
    public final PreviewActivity activity;
    public final Map clipFiles;

    /**
     * The constructor takes a TreeMap, so the clip files reach onMoviesLoaded in key order. The
     * map is kept by reference, so later changes to it are seen.
     */
    public PreviewReloadCancelListener(PreviewActivity activity, TreeMap clipFiles) {
        super();
        this.activity = activity;
        this.clipFiles = clipFiles;
    }

    /**
     * Cancelling the dialog behaves exactly like the OK button: the same map is handed to
     * onMoviesLoaded.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.onMoviesLoaded(clipFiles);
    }
}
