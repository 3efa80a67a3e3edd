/*
 * Dialog button handler that passes a clip file map, captured at construction, to
 * PreviewActivity.onMoviesLoaded when clicked. The constructor takes a TreeMap, so the map it
 * passes on keeps its keys in sorted order. The button index is ignored.
 */
package app.movie.ui;

import android.content.DialogInterface;

import java.util.Map;
import java.util.TreeMap;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

public final class PreviewOkClickListener implements DialogInterface.OnClickListener {
    public final PreviewActivity activity;
    public final Map clipFiles;

    public PreviewOkClickListener(PreviewActivity activity, TreeMap clipFiles) {
        super();
        this.activity = activity;
        this.clipFiles = clipFiles;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.onMoviesLoaded(clipFiles);
    }
}
