package app.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.draratro.imagingedgemobile.movie.R;

import java.io.File;
import java.util.ArrayList;

import app.video.ThumbnailLoader;
import util.FragmentTransactions;
import edit.data.EditData;
import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;
import media.StorageUtils;

/**
 * Adapter class for making thumbnail UI.
 */
public final class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Empty marker; ItemClickListener casts the listener to ThumbnailFragment, so only that class
     * works here.
     */
    public interface AdapterListener {
    }

    /**
     * When true, items always ends with one id -2 item; getItems removes it and setItems adds it
     * back.
     */
    public final boolean showPlaceholder;
    /**
     * A Handler made with no looper binds to the constructing thread; loaded thumbnails are posted
     * to it, so construct on the UI thread.
     */
    public final Handler handler;
    public ArrayList<ThumbnailItem> items;
    public Context context;
    public View headerView = null;
    public EditData project;
    public boolean layoutDone = false;
    public AdapterListener listener = null;
    /**
     * Set false after the first handled tap; later taps on any item are then ignored.
     */
    public boolean clickable = true;

    /**
     * Constructor
     */
    public ThumbnailAdapter(EditData project, boolean showPlaceholder) {
        this.project = project;
        this.showPlaceholder = showPlaceholder;
        // project must already be set, because createItems reads its file paths.
        items = createItems(project.getPlayOrder());
        handler = new Handler();
    }

    /**
     * Get item count.
     * @return item count
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Bind the index-th thumbnail item to the view holder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        ThumbnailViewHolder holder = (ThumbnailViewHolder) viewHolder;
        holder.item = items.get(index);
        // stale true hides the progress bar.
        if (holder.item.stale) {
            holder.progress.setVisibility(View.INVISIBLE);
        } else {
            holder.progress.setVisibility(View.VISIBLE);
        }
        // id -2 is the placeholder item, which has no file or thumbnail.
        if (holder.item.id != -2) {
            ImageView imageView = holder.image;
            if (new File(holder.item.path).exists()) {
                ThumbnailLoader loader = ThumbnailLoader.getInstance();
                Bitmap bitmap = loader.bitmapCache.get(holder.item.path);
                if (bitmap != null) {
                    // A load left by a previous bind of this holder is cancelled; one that is
                    // already running ends in onLoaded, which drops it for this other clip.
                    ThumbnailLoader.getInstance().cancelTask(holder.loadRequest);
                    holder.loadRequest = null;
                    // Rotate thumbnail
                    int rotation = holder.item.rotation - holder.item.defaultRotation;
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        // The rotated copy is shown; the cached bitmap is not modified.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    }
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageResource(R.drawable.gray_thumbnail);
                    // Cancels the load left by a previous bind of this holder, so only the current
                    // item's load stays pending.
                    if (holder.loadRequest != null) {
                        ThumbnailLoader.getInstance().cancelTask(holder.loadRequest);
                    }
                    // Load thumbnail in background
                    holder.loadRequest = ThumbnailLoader.getInstance().loadThumbnail(holder.item.path, holder, holder.item.id);
                }
            }
            holder.setOverlayVisible(holder.item.selected);
            holder.container.setTag(holder);
            // Only stale items get a new click listener.
            if (holder.item.stale) {
                holder.container.setOnClickListener(new ItemClickListener());
            }
        } else {
            holder.progress.setVisibility(View.INVISIBLE);
            ImageView thumbnail = holder.image;
            thumbnail.setImageBitmap(null);
            thumbnail.setBackgroundResource(R.color.cardview_add_item);
            holder.container.setOnClickListener(null);
            holder.setOverlayVisible(false);
            // headerView is the view created most recently, not necessarily this holder's. Before
            // layout it has no size and is skipped. At 120×90 the bitmap needs 10,800 ints.
            if (headerView.getWidth() > 0 && headerView.getHeight() > 0) {
                int[] pixels = new int[headerView.getWidth() * headerView.getHeight()];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = context.getColor(R.color.cardview_add_item);
                }
                Bitmap bmp = Bitmap.createBitmap(pixels, headerView.getWidth(),
                        headerView.getHeight(), Bitmap.Config.ARGB_8888);
                thumbnail.setImageBitmap(bmp);
            }
        }
    }

    /**
     * Create a view holder for a thumbnail item.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        // Each call overwrites headerView and context and registers one more LayoutListener.
        headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnail, parent, false);
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
        context = parent.getContext();
        return new ThumbnailViewHolder(headerView, handler);
    }

    /**
     * Create bindable thumbnail item objects for RecyclerView.
     * Construct from the project instance(needs to be set at creation time).
     */
    public ArrayList<ThumbnailItem> createItems(ArrayList<Integer> playOrder) {
        ArrayList<ThumbnailItem> result = new ArrayList<>();
        // Items keep the clip index from the play order as id. Clips whose file opens to a
        // negative fd are skipped.
        for (int i : playOrder) {
            int fd = StorageUtils.openFdForPath(project.indexMap.get(i));
            if (fd < 0) {
                continue;
            }
            int defaultRotation = GyroData.getDefaultOrientationDegree(fd);
            // Stored rotation is the file default plus the converted project orientation; the file
            // default is also stored for later subtraction.
            result.add(new ThumbnailItem(i, defaultRotation + FragmentTransactions.toDegrees(project.getOrientation(i)),
                    defaultRotation, project.indexMap.get(i)));
        }
        // Added after all clips, so an empty play order still yields one item.
        if (showPlaceholder) {
            result.add(new ThumbnailItem(-2, 0, 0, ""));
        }
        return result;
    }

    /**
     * Get stored thumbnail items.
     */
    public ArrayList<ThumbnailItem> getItems() {
        // Copy, so callers cannot change the adapter's list. With showPlaceholder the list is
        // never empty, and its last element is the id -2 item.
        ArrayList<ThumbnailItem> list = new ArrayList<>(items);
        if (showPlaceholder) {
            list.remove(list.size() - 1);
        }
        return list;
    }

    /**
     * Set items into adapter for RecyclerView to rebind again.
     */
    public void setItems(ArrayList<ThumbnailItem> items) {
        // The caller's list is copied, so later changes to it do not reach the adapter.
        this.items = new ArrayList<>(items);
        if (showPlaceholder) {
            this.items.add(new ThumbnailItem(-2, 0, 0, ""));
        }
    }

    /**
     * Class containing resources for rendering each thumbnail clip image.
     */
    public static final class ThumbnailItem {
        /**
         * Clip index. This is to be cross referenced with EditData.
         */
        public int id;
        /**
         * File path string to the actual video file.
         */
        public String path;
        /**
         * Overall rotation including file recoded rotation and User rotated value.
         */
        public int rotation;
        /**
         * File recoded rotation value.
         */
        public int defaultRotation;
        /**
         * Flag whether the item is being selected.
         */
        public boolean selected = false;
        /**
         * Flag whether the item is ready: its progress bar is hidden and it can be clicked.
         */
        public boolean stale = false;

        /**
         * Constructor
         */
        public ThumbnailItem(int id, int rotation, int defaultRotation, String path) {
            // id -2 with an empty path marks the placeholder; selected and stale start false.
            this.id = id;
            this.path = path;
            this.rotation = rotation;
            this.defaultRotation = defaultRotation;
        }
    }

    /**
     * ViewHolder class.
     */
    public final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements ThumbnailLoader.ThumbnailCallback {
        public ThumbnailItem item;
        public final View container;
        public final ImageView image;
        public final ProgressBar progress;
        public final Handler mainHandler;
        public final View selectionTopLine, selectionBottomLine, selectionStartLine, selectionCornerMarker;
        public ThumbnailLoader.ThumbnailTask loadRequest;

        /**
         * Constructor
         */
        public ThumbnailViewHolder(View view, Handler handler) {
            super(view);
            container = view;
            image = view.findViewById(R.id.thumbnail);
            progress = view.findViewById(R.id.progress_bar);
            selectionTopLine = view.findViewById(R.id.frame1);
            selectionBottomLine = view.findViewById(R.id.frame2);
            selectionStartLine = view.findViewById(R.id.frame3);
            selectionCornerMarker = view.findViewById(R.id.marker);
            mainHandler = handler;
        }

        /**
         * This implementation is to satisfy ThumbnailLoader.ThumbnailCallback interface.
         */
        @Override
        public void onError() {
        }

        /**
         * Implements client own reaction when thumbnail has been loaded by ThumbnailLoader.
         * This function is called asynchronously.
         */
        @Override
        public void onLoaded(Bitmap bmp, int itemId) {
            // Runs off the main thread; the work is posted through mainHandler and reads item when
            // it runs.
            final Bitmap loaded = bmp;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (item.id == -2) {
                        // No thumbnail for 'add' item
                        return;
                    }
                    // The load was asked for another clip, which this holder showed before.
                    if (item.id != itemId) {
                        return;
                    }
                    // project is nulled when the fragment releases resources, so late results are
                    // dropped.
                    if (project == null) {
                        return;
                    }
                    String path = project.indexMap.get(item.id);
                    if (path == null) {
                        return;
                    }
                    int fd = StorageUtils.openFdForPath(path);
                    if (fd < 0) {
                        return;
                    }
                    // Same user-only difference as in binding, with the default taken from the
                    // file again.
                    int rotation = item.rotation - GyroData.getDefaultOrientationDegree(fd);
                    Bitmap newImage = loaded;
                    // Apply rotation if needed
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        newImage = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(),
                                loaded.getHeight(), matrix, false);
                    }
                    image.setImageBitmap(newImage);
                    // Cleared so the next bind does not cancel a task that has already finished.
                    loadRequest = null;
                }
            };
            mainHandler.post(task);
        }

        /**
         * Set indicator visibility on the item clip view.
         */
        public void setOverlayVisible(boolean visible) {
            // All four indicators change together. INVISIBLE keeps their layout space, so the item
            // size does not shift on selection.
            if (visible) {
                selectionTopLine.setVisibility(View.VISIBLE);
                selectionBottomLine.setVisibility(View.VISIBLE);
                selectionStartLine.setVisibility(View.VISIBLE);
                selectionCornerMarker.setVisibility(View.VISIBLE);
            } else {
                selectionTopLine.setVisibility(View.INVISIBLE);
                selectionBottomLine.setVisibility(View.INVISIBLE);
                selectionStartLine.setVisibility(View.INVISIBLE);
                selectionCornerMarker.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Listener object for thumbnail items.
     * This class receives tap notification from user and transmits to ThumbnailFragment(listener).
     */
    public final class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (clickable) {
                // The tag is set to the holder when binding.
                ThumbnailViewHolder holder = (ThumbnailViewHolder) view.getTag();
                ThumbnailFragment fragment = (ThumbnailFragment) listener;
                fragment.listener.onMovieSelected(holder.item.id);
                // After a tap the fragment drops its touch helper and turns clicks off.
                fragment.itemTouchHelper = null;
                ThumbnailAdapter fragmentAdapter = fragment.adapter;
                if (fragmentAdapter != null) {
                    fragmentAdapter.clickable = false;
                }
            }
        }
    }
}
