package app.album;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.fragment.app.e_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.n_2;

import java.util.ArrayList;
import java.util.List;

import app.album.ThumbnailAdapter.ThumbnailItem;
import util.FragmentTransactions;
import edit.data.EditData;

/**
 * Fragment to show the clip thumbnails in project edit screen.
 */
public final class ThumbnailFragment extends e_2 implements ThumbnailAdapter.AdapterListener {
    public androidx.fragment.app.f_2 activity;
    public RecyclerView recyclerView = null;
    public ThumbnailAdapter adapter = null;
    /**
     * Set true only as the last step of view creation, once the adapter is attached;
     * ScrollWhenReadyTask waits on this flag.
     */
    public boolean viewReady = false;
    /**
     * Read from the "isPreview" argument on attach and passed to the adapter, which then keeps an
     * extra item with id -2 at the end of its list.
     */
    public boolean preview = false;
    public ThumbnailListener listener = null;
    public EditData project;
    public n_2 itemTouchHelper;

    /**
     * Interface class to notify action in thumbnail area to the parent class.
     */
    public interface ThumbnailListener {
        /**
         * Receives the clip index stored in ThumbnailItem.id, not the list position.
         */
        void onItemClicked(int id);
        /**
         * The list never includes the id -2 item, because getItems strips it.
         */
        void onOrderChanged(ArrayList<ThumbnailItem> items);
    }

    /**
     * Keeps the attached activity, the project instance and the listener;
     * And creates the touch helper for the recycler view in this fragment.
     */
    @Override
    public void j(Context c) {
        super.j(c);
        activity = b();
        project = EditData.getInstance(c);
        // If the context does not implement ThumbnailListener, listener stays null.
        if (c instanceof ThumbnailListener)
            listener = (ThumbnailListener) c;
        // A new helper is made on every attach; view creation below binds it to the recycler view.
        itemTouchHelper = new n_2(new SwipeCallback());
        // Must be read here, before view creation, because the adapter takes it at construction.
        preview = o.getBoolean("isPreview");
    }

    /**
     * Create thumbnail view on screen.
     */
    @Override
    public View l(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.fragment_thumbnail, parent, false);
        this.recyclerView = root.findViewById(R.id.swipe_list);
        // Attach the touch helper to the recycler view, detaching it from a previous one first
        if (itemTouchHelper != null) {
            RecyclerView attached = itemTouchHelper.p;
            // Rebinding only when the view differs keeps a repeated call from adding the
            // decoration and listeners twice.
            if (attached != recyclerView) {
                RecyclerView.s_2 touchListener = itemTouchHelper.x;
                if (attached != null) {
                    attached.removeItemDecoration(itemTouchHelper);
                    itemTouchHelper.p.removeOnItemTouchListener(touchListener);
                    itemTouchHelper.p.removeOnChildAttachStateChangeListener(itemTouchHelper);
                    ArrayList animations = itemTouchHelper.n;
                    int size = animations.size();
                    while (--size >= 0) {
                        RecyclerView.d0_2 holder = ((n_2.f_2) animations.get(0)).e;
                        itemTouchHelper.k.a(holder);
                    }
                    animations.clear();
                    itemTouchHelper.u = null;
                    // The tracker is nulled after recycling so it is never reused.
                    VelocityTracker tracker = itemTouchHelper.r;
                    if (tracker != null) {
                        tracker.recycle();
                        itemTouchHelper.r = null;
                    }
                    n_2.e_2 gestureListener = itemTouchHelper.w;
                    if (gestureListener != null) {
                        gestureListener.a = false;
                        itemTouchHelper.w = null;
                    }
                    if (itemTouchHelper.v != null) {
                        itemTouchHelper.v = null;
                    }
                }
                // Stored before the listeners are added, because the lines below read the view
                // back from this field.
                itemTouchHelper.p = recyclerView;
                if (recyclerView != null) {
                    Resources resources = recyclerView.getResources();
                    resources.getDimension(2131165384);
                    resources.getDimension(2131165383);
                    // Touch slop is taken from the new view's context.
                    itemTouchHelper.o = ViewConfiguration.get(itemTouchHelper.p.getContext()).getScaledTouchSlop();
                    itemTouchHelper.p.addItemDecoration(itemTouchHelper);
                    itemTouchHelper.p.addOnItemTouchListener(touchListener);
                    itemTouchHelper.p.addOnChildAttachStateChangeListener(itemTouchHelper);
                    itemTouchHelper.w = itemTouchHelper.new e_2();
                    Context helperContext = itemTouchHelper.p.getContext();
                    n_2.e_2 gestureListener = itemTouchHelper.w;
                    itemTouchHelper.v = new a0.c_2(helperContext, gestureListener);
                }
            }
        }
        root.getContext();

        LinearLayoutManager layout = new LinearLayoutManager(1);
        layout.b1(0);

        recyclerView.setLayoutManager(layout);
        g().getDimension(R.dimen.preview_height);
        // Needs project and preview from attach; the constructor reads the project's play order
        // right away.
        adapter = new ThumbnailAdapter(project, preview);
        adapter.listener = this;
        recyclerView.setAdapter(adapter);
        // Set last so a waiting ScrollWhenReadyTask continues only after the adapter is attached.
        viewReady = true;
        return root;
    }

    /**
     * Release resources.
     */
    @Override
    public void o() {
        L = true;
        // After this, selectItem, reload, setItems and refreshAdapter return early, because
        // adapter is null.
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
        // Stays 0 if no item has the id: every item is then deselected and the list scrolls toward
        // the first item. If several items match, all are selected and the last one sets pos.
        int pos = 0;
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
            int first = layoutManager.K0();
            int last = layoutManager.L0();
            // Scrolls only when pos is before first or after last - 1. For example, first 2, last
            // 5, pos 7 scrolls to 8, while pos 4 does not scroll.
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
            // Clips whose file cannot be opened are dropped by createItems.
            adapter.items = adapter.createItems(adapter.project.getPlayOrder());
            adapter.d();
        }
    }

    /**
     * Set items to adapter.
     */
    public void setItems(List<EditData.ClipFile> items) {
        if (adapter != null) {
            ArrayList<ThumbnailItem> list = new ArrayList<>();
            // Null clips are skipped; the adapter appends the id -2 item itself.
            for (EditData.ClipFile clip: items) {
                if (clip != null) {
                    ThumbnailItem item = new ThumbnailItem(clip.index, FragmentTransactions.toDegrees(clip.width),
                            FragmentTransactions.toDegrees(clip.height), clip.path);
                    list.add(item);
                }
            }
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
        // getItems copies the list but shares the item objects, so these flags reach the adapter's
        // items; the id -2 item is not flagged.
        for (ThumbnailItem item : adapter.getItems()) {
            item.stale = true;
        }
        // Without an attached activity the items are still flagged, but no refresh is posted.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.d();
                }
            });
        }
    }

    /**
     * This class enables to drag & drop reordering using swipe list.
     */
    public class SwipeCallback extends n_2.d_2 {

        @Override
        public void a(RecyclerView.d0_2 viewHolder) {
            // Restores the view to rest: the elevation kept under the item_view_alpha tag, zero
            // translation and full alpha.
            View itemView = viewHolder.a;
            // Restore the elevation kept in the view tag
            Object alpha = itemView.getTag(R.id.item_view_alpha);
            if (alpha instanceof Float) {
                float value = (float) alpha;
                itemView.setElevation(value);
            }
            // The tag is cleared so a later pass cannot restore an old elevation.
            itemView.setTag(R.id.item_view_alpha, null);

            itemView.setTranslationX(0f);
            itemView.setTranslationY(0f);

            viewHolder.a.setAlpha(1.0f);
            // Notify new order list
            listener.onOrderChanged(adapter.getItems());
        }
    }
}
