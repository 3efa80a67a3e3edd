/*
 * Shows one folder's clips in a three-column grid through an AlbumAdapter and reports clicks and
 * selection-mode changes to the activity when it implements SelectionListener. onCreate reads the
 * folder path and mode flags from the arguments. onCreateView starts an AlbumLoader thread for
 * that folder and installs a fresh adapter; reloadAlbums repeats this, replacing the adapter and
 * so dropping any picks. getSelectedNames and clearSelection read and reset the adapter's
 * selection state, and onResume pushes changed preferences into the adapter.
 */
package app.album;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import app.callback.ResultCallback;
import app.dynamite.DynamiteUtils;
import app.loader.AlbumLoader;
import app.loader.RefreshTask;
import app.video.VideoItem;
import jp.co.draratro.imagingedgemobile.movie.R;

public final class MovieListFragment extends Fragment implements AlbumAdapter.AlbumHost {
    public String folderPath;
    /**
     * Passed to AlbumAdapter as useAlbumInfo.
     */
    public boolean isAddMode;
    /**
     * With this set, reloadAlbums starts a loader only when folderPath is non-empty.
     */
    public boolean isIemAlbum;
    public RecyclerView recyclerView;
    public AlbumAdapter adapter;
    public SelectionListener listener;
    public TextView emptyView;
    public ProgressBar progressBar;
    public Handler handler;
    public RefreshTask refreshTask;
    /**
     * Replaced with an empty map by reloadAlbums, which then checks it to set emptyView.
     */
    public TreeMap<String, List<VideoItem>> albumsByName = new TreeMap<>();

    public static interface SelectionListener {
        void onItemClicked(VideoItem videoItem);
        void onSelectionModeChanged(boolean enabled);
    }

    // Names of the selected items, in the order in which they were selected.
    public final ArrayList getSelectedNames() {
        // Returns null when no adapter exists yet. Example: picks with orders 2 and 1 yield the
        // title of order 1 first, since the TreeMap sorts by order.
        ArrayList result = null;
        if (this.adapter != null) {
            TreeMap sorted = new TreeMap();
            AlbumAdapter albumAdapter = this.adapter;
            Iterator itemIterator = albumAdapter.items.iterator();
            while (true) {
                if (!itemIterator.hasNext()) {
                    break;
                }
                Object item = itemIterator.next();
                if (item instanceof VideoItem) {
                    VideoItem videoItem = (VideoItem)item;

                    int order = ((VideoItem) videoItem).selectionOrder;
                    if (order != -1) {
                        sorted.put(order, ((VideoItem) videoItem).title);
                    }
                }
            }
            result = new ArrayList();
            Iterator valueIterator = sorted.values().iterator();
            while (valueIterator.hasNext()) {
                result.add((String)valueIterator.next());
            }
        }
        return result;
    }

    public final void reloadAlbums(Context context) {
        this.albumsByName = new TreeMap<>();
        // Loads unless this is an iem album with no folder; the loader runs on its own thread and
        // reports through ResultCallback.
        if (!this.isIemAlbum || (this.folderPath != null && !this.folderPath.isEmpty())) {
            String filePath = this.folderPath;
            ResultCallback callback = new ResultCallback(11, this);
            Thread thread = new Thread(new AlbumLoader(4, filePath, callback));
            thread.start();

        }
        if (this.emptyView != null) {
            if (this.albumsByName.isEmpty()) {
                this.emptyView.setVisibility(View.VISIBLE);
            } else {
                this.emptyView.setVisibility(View.INVISIBLE);
            }
        }

        // The new adapter replaces the old one, so selection, counts and albumInfos start over
        // from EditData.
        if (this.recyclerView != null) {
            this.adapter = new AlbumAdapter(context, this, this.isAddMode);
            this.recyclerView.setAdapter(this.adapter);
        }

    }

    /**
     * Clears every pick and zeroes both counters without calling the listener's
     * onSelectionModeChanged.
     */
    public final void clearSelection() {
        if (this.adapter != null) {
            int i = 0;
            while (i < this.adapter.items.size()) {
                if (this.adapter.items.get(i) instanceof VideoItem) {
                    VideoItem videoItem = (VideoItem) this.adapter.items.get(i);
                    int order = videoItem.selectionOrder;
                    if (order != -1) {
                        videoItem.selectionOrder = -1;
                        this.adapter.notifyItemChanged(i);
                    }
                }
                i++;
            }
            this.adapter.selectedCount = 0;
            this.adapter.selectedBytes = 0L;
        }
    }

    public final void updateEmptyView() {
        RecyclerView.Adapter recyclerViewAdapter = this.adapter;
        // Rebinds all rows, then shows emptyView only when the adapter has no rows, headers
        // included.
        if (recyclerViewAdapter != null && this.emptyView != null) {
            recyclerViewAdapter.notifyDataSetChanged();
            this.adapter.notifyDataSetChanged();
            if (this.adapter.getItemCount() == 0) {
                this.emptyView.setVisibility(View.VISIBLE);
            } else {
                this.emptyView.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement SelectionListener leaves listener null; the adapter
        // checks for null before each call.
        if (context instanceof SelectionListener) {
            this.listener = (SelectionListener)context;
            return;
        }
        this.listener = null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; missing keys fall back to false and null.
        this.isIemAlbum = getArguments().getBoolean("is_iem_album", false);
        this.isAddMode = getArguments().getBoolean("is_add_mode", false);
        this.folderPath = getArguments().getString("folder_path");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.album_list_fragment, container, false);
        this.emptyView = (TextView)v.findViewById(R.id.emptyView);
        this.progressBar = (ProgressBar)v.findViewById(R.id.loading_indicator);
        Context context = v.getContext();
        this.recyclerView = (RecyclerView)v.findViewById(R.id.album_list_container);
        // Without a folder the spinner is hidden and emptyView shown at once and no loader starts,
        // but an adapter is still installed.
        if (this.folderPath == null || this.folderPath.isEmpty()) {
            this.progressBar.setVisibility(View.INVISIBLE);
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            ResultCallback callback = new ResultCallback(11, this);
            Thread thread = new Thread(new AlbumLoader(4, this.folderPath, callback));
            thread.start();

        }
        this.adapter = new AlbumAdapter(context, this, this.isAddMode);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setHasFixedSize(true);
        // Three columns, matching the span HeaderSpanSizeLookup gives headers.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        gridLayoutManager.setSpanSizeLookup(new HeaderSpanSizeLookup(this));
        this.recyclerView.setLayoutManager(gridLayoutManager);
        return v;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removes a pending refreshTask so it does not run after destruction; skipped when either
        // field is null.
        if (this.handler != null && this.refreshTask != null)
            this.handler.removeCallbacks(this.refreshTask);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.adapter != null) {
            boolean isDebugEnabled = DynamiteUtils.isDebugEnabled(this.requireContext());
            Context context = this.requireContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean showLabels = prefs.getBoolean(context.getString(R.string.pref_show_label), false);
            // Preferences may change while paused; every row is rebound only when the debug flag
            // or the label preference differs from what the adapter holds.
            if (this.adapter.isStorageReady != isDebugEnabled || this.adapter.showLabels != showLabels) {
                this.adapter.isStorageReady = isDebugEnabled;
                this.adapter.showLabels = showLabels;
                this.adapter.notifyDataSetChanged();
            }
        }
    }
}
