/*
 * Shows the clips of the shared EditData project as a horizontal strip of thumbnails through a
 * ThumbnailAdapter, and lets the user reorder them by dragging. Calls must follow the fragment
 * lifecycle: onAttach reads the host listener, the preview argument and creates the drag helper,
 * onCreateView builds the adapter and then sets viewReady, and onDetach drops every reference.
 * ScrollWhenReadyTask spins on viewReady before calling selectItem, and the adapter's item click
 * listener sets itemTouchHelper to null and adapter.clickable to false after a tap. Selection and
 * the new clip order after a drag are reported to the host through ThumbnailListener.
 */
package app.album;

import jp.co.draratro.imagingedgemobile.movie.R;
import android.os.Bundle;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.ArrayList;
import java.util.List;

import app.album.ThumbnailAdapter.ThumbnailItem;
import util.FragmentTransactions;
import edit.data.EditData;

/**
 * Fragment to show the clip thumbnails in project edit screen.
 */
public final class ThumbnailFragment extends Fragment implements ThumbnailAdapter.AdapterListener {
    public androidx.fragment.app.FragmentActivity activity;
    public RecyclerView recyclerView = null;
    public ThumbnailAdapter adapter = null;
    /**
     * Polled by ScrollWhenReadyTask; it turns true only after the adapter is set, so selectItem
     * called from there finds an adapter.
     */
    public boolean viewReady = false;
    /**
     * Passed to the adapter as showPlaceholder, so true appends an add tile with id -2 after the
     * clips.
     */
    public boolean preview = false;
    public ThumbnailListener listener = null;
    public EditData project;
    /**
     * Set to null by the adapter's item click listener once a clip is tapped.
     */
    public ItemTouchHelper itemTouchHelper;

    /**
     * Interface class to notify action in thumbnail area to the parent class.
     */
    public interface ThumbnailListener {
        void onMovieSelected(int id);
        void deleteSelectedMovies(ArrayList<ThumbnailItem> items);
    }

    /**
     * Keeps the attached activity, the project instance and the listener;
     * And creates the touch helper for the recycler view in this fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        project = EditData.getInstance(context);
        if (context instanceof ThumbnailListener)
            listener = (ThumbnailListener) context;
        itemTouchHelper = new ItemTouchHelper(new SwipeCallback());
        // getArguments() must be non-null here; a missing "isPreview" key reads as false.
        preview = getArguments().getBoolean("isPreview");
    }

    /**
     * Create thumbnail view on screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_thumbnail, parent, false);
        this.recyclerView = root.findViewById(R.id.swipe_list);
        // Attach the touch helper to the recycler view, detaching it from a previous one first
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        root.getContext();

        LinearLayoutManager layout = new LinearLayoutManager(root.getContext());
        // 0 is LinearLayoutManager.HORIZONTAL, giving a left-to-right strip.
        layout.setOrientation(0);

        recyclerView.setLayoutManager(layout);
        getResources().getDimension(R.dimen.preview_height);
        // The adapter builds its items from the project's play order right away, skipping clips
        // whose file cannot be opened.
        adapter = new ThumbnailAdapter(project, preview);
        adapter.listener = this;
        recyclerView.setAdapter(adapter);
        viewReady = true;
        return root;
    }

    /**
     * Release resources.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (adapter != null) {
            adapter.items = null;
            adapter.headerView = null;
            adapter.listener = null;
            adapter.project = null;
        }
        recyclerView = null;
        adapter = null;
        listener = null;
        itemTouchHelper = null;
        project = null;
        activity = null;
    }

    /**
     * Select the item specified with parameter.
     */
    public void selectItem(int id) {
        if (adapter == null) {
            return;
        }
        // Stays 0 when no item has the id, so the strip then scrolls toward the start.
        int pos = 0;
        // getItems copies the list but not the items, so setting selected here changes what the
        // adapter binds.
        List<ThumbnailItem> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            ThumbnailItem item = items.get(i);
            if (item.id == id) {
                item.selected = true;
                pos = i;
            } else {
                item.selected = false;
            }
        }
        refreshAdapter();
        // Scroll to position of the selected item
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            // Example with first = 2 and last = 6: pos 1 scrolls to 1, pos 6 scrolls to 7 so the
            // next tile shows too, and pos 3 to 5 do not scroll.
            if (pos < first) {
                recyclerView.smoothScrollToPosition(pos);
            } else if ((last - 1) < pos) {
                recyclerView.smoothScrollToPosition(pos + 1);
            }
        }
    }

    /**
     * Rebuild the items from the play order of the project and refresh the list.
     */
    public void reload() {
        if (adapter != null) {
            // Rebuilds from the current play order, reopening each clip file to read its default
            // rotation.
            adapter.items = adapter.createItems(adapter.project.getPlayOrder());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set items to adapter.
     */
    public void setItems(List<EditData.ClipFile> items) {
        if (adapter != null) {
            ArrayList<ThumbnailItem> list = new ArrayList<>();
            for (EditData.ClipFile clip: items) {
                if (clip != null) {
                    // Null entries are skipped; the new items start with stale false until
                    // refreshAdapter below marks them.
                    ThumbnailItem item = new ThumbnailItem(clip.index, FragmentTransactions.toDegrees(clip.width),
                            FragmentTransactions.toDegrees(clip.height), clip.path);
                    list.add(item);
                }
            }
            // The adapter copies the list and re-appends the add tile in preview mode.
            adapter.setItems(list);
            refreshAdapter();
        }
    }

    /**
     * Refresh adapter
     */
    public void refreshAdapter() {
        if (adapter == null) {
            return;
        }
        // stale true means ready: on bind the progress bar is hidden and the click listener is
        // attached. The add tile is not in getItems, so it is never marked.
        for (ThumbnailItem item : adapter.getItems()) {
            item.stale = true;
        }
        if (activity != null) {
            // Posted to the UI thread because callers such as selectItem may run off it; nothing
            // is refreshed once the activity is gone.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached since the post.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * This class enables to drag & drop reordering using swipe list.
     */
    public class SwipeCallback extends ItemTouchHelper.Callback {

        /** Clips move left and right; the add tile (id -2) stays. */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The add tile cannot be dragged; clips drag left or right, and swipe flags are 0 so
            // onSwiped never does anything.
            if (((ThumbnailAdapter.ThumbnailViewHolder) viewHolder).item.id == -2) {
                return 0;
            }
            return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            // Refusing a drop onto the add tile keeps it last. Example: dragging the tile at 2
            // over the tile at 3 swaps entries 2 and 3 and moves the view.
            if (((ThumbnailAdapter.ThumbnailViewHolder) to).item.id == -2) {
                return false;
            }
            java.util.Collections.swap(adapter.items, from.getAdapterPosition(), to.getAdapterPosition());
            adapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            View itemView = viewHolder.itemView;
            // Restore the elevation kept in the view tag
            Object alpha = itemView.getTag(R.id.item_view_alpha);
            if (alpha instanceof Float) {
                float value = (float) alpha;
                itemView.setElevation(value);
            }
            // Clearing the tag lets the next drag store a fresh elevation.
            itemView.setTag(R.id.item_view_alpha, null);

            // Undoes any offset and fade left by the drag before the new order is reported.
            itemView.setTranslationX(0f);
            itemView.setTranslationY(0f);

            viewHolder.itemView.setAlpha(1.0f);
            // Notify new order list
            listener.deleteSelectedMovies(adapter.getItems());
        }
    }
}
