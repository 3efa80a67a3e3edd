/*
 * Backs a RecyclerView list of clip rows split by header strings, and lets the user pick clips in
 * order within a count limit and a duration limit. onBindViewHolder fills an ItemViewHolder, sets
 * its order badge and pickable state, and attaches a ToggleClickListener and an InfoClickListener.
 * Thumbnails come from ThumbnailLoader's cache or are loaded, and onLoaded then rebinds the row.
 * Picks go through setSelected, which keeps selectionOrder, selectedCount and selectedBytes in
 * step. In add mode, albumInfos is built in the constructor from the shared EditData play order
 * and marks clips already in the edit; the dialogs, listener calls and missing-file reload all
 * cast host to MovieListFragment.
 */
package app.album;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import app.dynamite.DynamiteUtils;
import logging.Logger;
import app.movie.core.GyroMetaReader;
import app.movie.core.MediaUtils;
import app.movie.core.NamedRange;
import app.video.ThumbnailLoader;
import app.video.VideoItem;
import edit.data.EditData;
import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.R;

/**
 * Holds String headers and VideoItem entries in one list. An item's selectionOrder is its 1-based
 * selection order, or -1 when it is not picked.
 */
public final class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read from ColloApplication.instance when the class is loaded, so that instance must be set
     * before AlbumAdapter is first used; the toggle's content description switches between these
     * two.
     */
    public static final String checkedDescription = ColloApplication.instance.getString(R.string.album_control_checked_description);
    public static final String uncheckedDescription = ColloApplication.instance.getString(R.string.album_control_unchecked_description);
    /**
     * Set from the fragment's add-mode flag; when true, rows are matched by title against
     * albumInfos to rotate thumbnails and to block clips already in the edit.
     */
    public final boolean useAlbumInfo;
    /**
     * Each use below casts it to MovieListFragment, so any other AlbumHost fails with
     * ClassCastException.
     */
    public final AlbumHost host;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter;
     * it defers the album reload and, through each ItemViewHolder, thumbnail rebinds.
     */
    public final Handler handler;
    /**
     * Holds DynamiteUtils.isDebugEnabled; when true, ToggleClickListener skips its two recording
     * checks. MovieListFragment.onResume refreshes it.
     */
    public boolean isStorageReady;
    /**
     * Decides on each bind whether nameView shows the title; also refreshed in onResume.
     */
    public boolean showLabels;
    /**
     * EditData instance for the application context; its play order feeds albumInfos and each
     * ToggleClickListener's limits.
     */
    public final EditData mediaStore;
    /**
     * Number of items whose selectionOrder is not -1, kept by setSelected and reset by
     * MovieListFragment.clearSelection; it is also the order given to the newest pick.
     */
    public int selectedCount = 0;
    /**
     * Sum of dateTaken over the picked items; ToggleClickListener compares it plus the new item's
     * dateTaken against remainingMs.
     */
    public long selectedBytes = 0L;
    /**
     * String entries are headers (view type 0) and VideoItem entries are clips (view type 1);
     * positions index both kinds alike.
     */
    public ArrayList items = new ArrayList();
    /**
     * One NamedRange per clip in the edit's play order, filled only in add mode; stays empty
     * otherwise.
     */
    public ArrayList albumInfos = new ArrayList();

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Anything that is not a String is treated as a clip; HeaderSpanSizeLookup relies on 0
        // meaning header.
        return this.items.get(position) instanceof String ? 0 : 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder type, chosen in onCreateViewHolder from getItemViewType, decides which cast
        // of items.get(position) is made.
        if (holder instanceof AlbumAdapter.HeaderViewHolder) {
            String header = (String)this.items.get(position);
            ((AlbumAdapter.HeaderViewHolder)holder).textView.setText(header);
        } else {
            AlbumAdapter.ItemViewHolder itemViewHolder = (AlbumAdapter.ItemViewHolder)holder;
            itemViewHolder.item = (VideoItem)this.items.get(position);
            // dateTaken is formatted as a long duration for the date label.
            String annotation = MediaUtils.formatDurationLong(itemViewHolder.item.dateTaken);
            itemViewHolder.dateView.setText(annotation);
            View itemView = itemViewHolder.itemView;
            ToggleButton toggleButton = (ToggleButton)itemView.findViewById(R.id.album_control_toggle);
            // Both touch-area helpers are posted to their parent areas rather than run now, so
            // they run on a later turn of the main loop, after this bind returns.
            ExpandToggleTouchArea expandToggleTouchArea = new ExpandToggleTouchArea(toggleButton, itemViewHolder);
            itemViewHolder.checkArea.post(expandToggleTouchArea);
            ImageButton imageButton = (ImageButton)itemView.findViewById(R.id.album_control_info);
            ExpandButtonTouchArea expandButtonTouchArea = new ExpandButtonTouchArea(imageButton, itemViewHolder);
            itemViewHolder.infoArea.post(expandButtonTouchArea);
            VideoItem videoItem = itemViewHolder.item;
            ToggleButton orderToggle = (ToggleButton)itemView.findViewById(R.id.album_control_toggle);
            // -1 means not picked and gives an unchecked, empty toggle; otherwise the toggle shows
            // the 1-based order, so the third pick reads 3.
            if (videoItem.selectionOrder != -1) {
                orderToggle.setChecked(true);
                orderToggle.setText(String.valueOf(videoItem.selectionOrder));
                orderToggle.setContentDescription(checkedDescription);
            } else {
                orderToggle.setChecked(false);
                orderToggle.setText("");
                orderToggle.setContentDescription(uncheckedDescription);
            }

            if (this.useAlbumInfo) {
                ArrayList albumInfoList = this.albumInfos;
                VideoItem currentItem = itemViewHolder.item;
                NamedRange currentInfo = NamedRange.findByName(currentItem.title, albumInfoList);
                // With a match, progress becomes width minus height and later rotates the
                // thumbnail: width 90 and height 0 give a 90-degree turn.
                if (currentInfo != null) {
                    int currentDuration = currentInfo.width - currentInfo.height;
                    currentItem.progress = currentDuration;
                }

                // Clips that are already part of the edit cannot be picked again.
                VideoItem selectedItem = itemViewHolder.item;
                // A clip found in albumInfos is made unpickable even if selected was true; one not
                // found keeps its current selected value.
                boolean shouldBeChecked = false;
                if (NamedRange.findByName(selectedItem.title, albumInfoList) == null && selectedItem.selected) {
                    shouldBeChecked = true;
                }
                setItemChecked(itemViewHolder, shouldBeChecked);
            }

            VideoItem finalItem = itemViewHolder.item;
            // In add mode setItemChecked has just stored its result in selected, so this call
            // re-applies the same value; otherwise it applies the selected value the item came
            // with.
            setItemChecked(itemViewHolder, finalItem.selected);
            // New listeners are made on every bind, so each ToggleClickListener's limits reflect
            // EditData as of this bind.
            itemView.findViewById(R.id.album_control_toggle).setOnClickListener((View.OnClickListener)new AlbumAdapter.ToggleClickListener(itemViewHolder, position));
            itemView.findViewById(R.id.album_control_info).setOnClickListener((View.OnClickListener)new AlbumAdapter.InfoClickListener(finalItem, position));

            File imageFile = new File(finalItem.path);
            ImageView thumbnailView = itemViewHolder.thumbnail;
            boolean fileExists = imageFile.exists();
            if (fileExists) {
                // A cached, unrecycled bitmap is drawn at once; otherwise the placeholder shows
                // while a load runs, and onLoaded later triggers a rebind that checks the cache
                // again.
                Bitmap bitmap = ThumbnailLoader.getInstance().bitmapCache.get(finalItem.path);
                if (bitmap != null && !bitmap.isRecycled()) {
                    float progress = (float) itemViewHolder.item.progress;
                    Bitmap resultBitmap = null;
                    if (!bitmap.isRecycled()) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(progress);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // A new rotated copy is made on each bind; a progress of 90 or 270 swaps
                        // the copy's width and height, and 0 keeps the source size.
                        resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    }
                    thumbnailView.setImageBitmap(resultBitmap);
                } else {
                    thumbnailView.setImageResource(R.drawable.thumb_placeholder);
                    // An earlier load held by this reused holder is cancelled, so bitmapTask
                    // tracks only the newest request, which onViewRecycled can cancel.
                    if (itemViewHolder.bitmapTask != null) {
                        ThumbnailLoader.getInstance().cancelTask(itemViewHolder.bitmapTask);
                    }
                    itemViewHolder.bitmapTask = ThumbnailLoader.getInstance().loadThumbnail(finalItem.path, itemViewHolder, position);
                }
            } else {
                // The file is gone, so the album list is out of date.
                final MovieListFragment fragment = (MovieListFragment) this.host;
                // This replaces the adapter, so the whole list is rebuilt and the selection with
                // it. host must be a MovieListFragment. Posted, so that the adapter is not replaced
                // in the middle of the layout that binds this item.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.reloadAlbums(fragment.requireContext());
                    }
                });
            }
            View v = thumbnailView;
            // The thumbnail is announced with the item's label, and the date label gets a single
            // space as its description.
            v.setContentDescription(v.getContext().getString(R.string.album_item_description, new Object[]{finalItem.label}));
            itemViewHolder.dateView.setContentDescription(" ");
            if (this.showLabels) {
                itemViewHolder.nameView.setVisibility(View.VISIBLE);
                itemViewHolder.nameView.setText(itemViewHolder.item.title);
            } else {
                itemViewHolder.nameView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        View view;
        // viewType 0 inflates the header row; any other value inflates an item row, whose holder
        // gets the adapter's handler for posting thumbnail rebinds.
        if (viewType == 0) {
            view = LayoutInflater.from((Context)parent.getContext()).inflate(R.layout.album_list_header, parent, false);

            return new AlbumAdapter.HeaderViewHolder(view);
        } else {
            view = LayoutInflater.from((Context)parent.getContext()).inflate(R.layout.album_list_item, parent, false);

            return new AlbumAdapter.ItemViewHolder(view, this.handler);
        }
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Stops a pending thumbnail load before the holder is reused for another position.
        if (holder instanceof AlbumAdapter.ItemViewHolder && ((AlbumAdapter.ItemViewHolder)holder).bitmapTask != null) {
            ThumbnailLoader.getInstance().cancelTask(((AlbumAdapter.ItemViewHolder)holder).bitmapTask);
            return;
        }
    }

    /**
     * Each dialog below needs host to be a MovieListFragment, and shows nothing while getActivity() returns
     * null.
     */
    public final void showUnsupportedDialog() {
        // Used when a 4K recording is picked while the video_4k_support preference is off.
        AlbumHost host = this.host;
        MovieListFragment movieListFragment = (MovieListFragment)host;
        if (movieListFragment.getActivity() != null) {
            Context context = movieListFragment.getActivity();
            new AlertDialog.Builder(context).setMessage(R.string.video_dialog_refuse_cannot_proceed).setPositiveButton(R.string.ok_string, null).show();
        }
    }

    /**
     * Used by both click listeners: for an unpickable clip not in the edit, and when a pick would
     * pass remainingMs.
     */
    public final void showLimitReachedDialog() {
        AlbumHost host = this.host;
        MovieListFragment movieListFragment = (MovieListFragment)host;
        if (movieListFragment.getActivity() != null) {
            MovieListFragment fragment = movieListFragment;
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setMessage(R.string.album_dialog_select_cannot_proceed);
            builder.setPositiveButton(R.string.ok_string, null);
            builder.show();
        }
    }

    /**
     * Used when GyroMetaReader reports HEVC.
     */
    public final void showUnavailableDialog() {
        AlbumHost host = this.host;
        MovieListFragment movieListFragment = (MovieListFragment)host;
        if (movieListFragment.getActivity() != null) {
            MovieListFragment fragment = movieListFragment;
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setMessage(R.string.album_dialog_error_cannot_proceed);
            builder.setPositiveButton(R.string.ok_string, null);
            builder.show();
        }
    }

    /**
     * Used for an unpickable clip that is already in the edit, or one whose dateTaken still fits
     * in remainingMs.
     */
    public final void showNotSelectableDialog() {
        AlbumHost host = this.host;
        MovieListFragment movieListFragment = (MovieListFragment)host;
        if (movieListFragment.getActivity() != null) {
            MovieListFragment fragment = movieListFragment;
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setMessage(R.string.album_dialog_available_cannot_proceed);
            builder.setPositiveButton(R.string.ok_string, null);
            builder.show();
        }
    }

    /**
     * position must hold a VideoItem. Selecting appends the item to the end of the order;
     * deselecting expects the item to be picked, since it decrements selectedCount and subtracts
     * its dateTaken without checking.
     */
    public final void setSelected(int position, boolean selected) {
        VideoItem item = (VideoItem) this.items.get(position);
        AlbumHost host = this.host;
        if (selected) {
            // With two picks already, the new item gets order 3 and selectedBytes grows by its
            // dateTaken.
            this.selectedCount++;
            this.selectedBytes += item.dateTaken;
            item.selectionOrder = this.selectedCount;
            this.notifyItemChanged(position);
            // Only the first pick switches the listener into selection mode.
            if (this.selectedCount == 1) {
                MovieListFragment fragment = (MovieListFragment) host;
                MovieListFragment.SelectionListener listener = fragment.listener;
                if (listener != null) {
                    listener.onSelectionModeChanged(true);
                }
            }
        } else {
            // Items selected after this one move up one place in the order.
            int order = item.selectionOrder;
            // Example: orders 1, 2 and 3 with order 2 dropped: that item becomes -1, the one at 3
            // becomes 2, and 1 is untouched. Each changed row is notified so its badge redraws.
            int i = 0;
            while (i < this.items.size()) {
                if (this.items.get(i) instanceof VideoItem) {
                    VideoItem otherItem = (VideoItem) this.items.get(i);
                    int otherOrder = otherItem.selectionOrder;
                    if (position == i) {
                        otherItem.selectionOrder = -1;
                        this.notifyItemChanged(position);
                        this.selectedBytes -= otherItem.dateTaken;
                    } else if (otherOrder > order) {
                        int newOrder = otherOrder - 1;
                        otherItem.selectionOrder = newOrder;
                        this.notifyItemChanged(i);
                    }
                }
                i++;
            }
            this.selectedCount--;
            // Dropping the last pick leaves selection mode.
            if (this.selectedCount == 0) {
                MovieListFragment fragment = (MovieListFragment) host;
                MovieListFragment.SelectionListener listener = fragment.listener;
                if (listener != null) {
                    listener.onSelectionModeChanged(false);
                }
            }
        }
    }

    /**
     * Holds the row's views and bound item, and receives thumbnail results from ThumbnailLoader.
     */
    public final class ItemViewHolder extends RecyclerView.ViewHolder implements ThumbnailLoader.ThumbnailCallback {
        public final View itemView;
        public final ImageView thumbnail;
        public final TextView dateView;
        public final LinearLayout checkArea;
        public final LinearLayout infoArea;
        public final TextView nameView;
        public VideoItem item;
        /**
         * Handle of the running thumbnail load, kept so rebinding or recycling can cancel it;
         * cleared when onLoaded's posted task runs.
         */
        public ThumbnailLoader.ThumbnailTask bitmapTask;
        public final Handler uiHandler;

        final AlbumAdapter getAdapter() {
            return AlbumAdapter.this;
        }

        @Override
        public final void onLoaded(Bitmap bitmap, int position) {
            // A bitmap already recycled is dropped without a rebind.
            if (bitmap.isRecycled()) {
                return;
            }
            // Posted so bitmapTask and the adapter are touched only on the handler's thread;
            // notifyItemChanged runs onBindViewHolder again for the position given when the load
            // was started.
            Runnable task = new Runnable() {
                @Override
                public final void run() {
                    ItemViewHolder.this.bitmapTask = null;
                    Logger.debug("loadBitmap completed.  path: " + ItemViewHolder.this.item.path);

                    ((AlbumAdapter)ItemViewHolder.this.getAdapter()).notifyItemChanged(position);
                }
            };
            uiHandler.post(task);
        }

        /**
         * A failed load is ignored, so the placeholder stays until the row is bound again.
         */
        @Override
        public final void onError() {}

        public ItemViewHolder(View view, Handler handler) {
            super(view);
            this.itemView = view;
            // Child views are looked up once here, so binds reuse them.
            View selectedView = view.findViewById(R.id.album_item_thumbnail);

            this.thumbnail = (ImageView) selectedView;
            dateView = (TextView) view.findViewById(R.id.album_item_date);
            checkArea = (LinearLayout) view.findViewById(R.id.album_touch_area_check);
            infoArea = (LinearLayout) view.findViewById(R.id.album_touch_area_info);
            nameView = (TextView) view.findViewById(R.id.album_item_label);
            this.uiHandler = handler;
        }
    }

    public final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;

        public HeaderViewHolder(View view) {
            super(view);
            this.textView = (TextView)view.findViewById(R.id.header_text_view);
        }
    }

    /**
     * Handles the info button: unpickable clips get an explanatory dialog, pickable ones pass
     * format checks and then go to the host's listener. The position argument is not kept.
     */
    public final class InfoClickListener implements View.OnClickListener {
        public final VideoItem item;

        public InfoClickListener(VideoItem videoItem, int ignored) {
            this.item = videoItem;
        }

        @Override
        public final void onClick(View v) {
            VideoItem videoItem = this.item;
            if (videoItem == null) {
                return;
            }

            // In add mode a clip already in the edit gets the not-selectable message; every other
            // unpickable clip gets the limit message.
            if (!videoItem.selected) {
                boolean showNotSelectableDialog = false;
                if (AlbumAdapter.this.useAlbumInfo) {
                    ArrayList albumInfoList = AlbumAdapter.this.albumInfos;
                    if (NamedRange.findByName(videoItem.title, albumInfoList) != null) {
                        showNotSelectableDialog = true;
                    }
                }

                if (showNotSelectableDialog) {
                    AlbumAdapter.this.showNotSelectableDialog();
                    return;
                }
                AlbumAdapter.this.showLimitReachedDialog();
                return;
            }

            VideoItem currentItem = this.item;
            // The HEVC check comes before the 4K check, so an HEVC clip recorded in 4K gets the
            // unavailable message.
            GyroMetaReader gyroMetaReader = new GyroMetaReader(currentItem.getContentUri());

            if (gyroMetaReader.isHevc) {
                AlbumAdapter.this.showUnavailableDialog();
                return;
            }

            boolean isHighResolution = gyroMetaReader.is4kRecording;
            boolean showUnsupportedDialog = false;
            if (isHighResolution) {
                Context context = ColloApplication.instance;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The preference defaults to false, so 4K clips are refused until it is turned on.
                if (!prefs.getBoolean("video_4k_support", false)) {
                    showUnsupportedDialog = true;
                }
            }

            if (showUnsupportedDialog) {
                AlbumAdapter.this.showUnsupportedDialog();
                return;
            }

            AlbumHost host = AlbumAdapter.this.host;
            MovieListFragment.SelectionListener listener = ((MovieListFragment) host).listener;
            // With no SelectionListener attached to the fragment, the click does nothing further.
            if (listener != null) {
                listener.onItemClicked(currentItem);
            }
        }
    }

    /**
     * Built on each bind with that bind's item and position; its limits are fixed at that moment
     * from the edit's current contents.
     */
    public final class ToggleClickListener implements View.OnClickListener {
        public final VideoItem item;
        public final ToggleButton toggleButton;
        public final int position;

        /**
         * selectedCount at which a further pick is refused: 50 outside add mode, and 50 less the
         * play-order length in add mode.
         */
        public int maxCount;
        /**
         * Duration budget for all picks together, compared against selectedBytes plus the new
         * item's dateTaken.
         */
        public int remainingMs;

        public ToggleClickListener(ItemViewHolder itemViewHolder, int position) {
            this.item = itemViewHolder.item;
            this.toggleButton = (ToggleButton) itemViewHolder.itemView.findViewById(R.id.album_control_toggle);
            this.position = position;
            this.maxCount = 50;
            this.remainingMs = 3600000;
            AlbumAdapter adapter = AlbumAdapter.this;
            // In add mode the clips already in the edit count against both limits.
            if (adapter.useAlbumInfo) {
                EditData editData = adapter.mediaStore;
                ArrayList playOrder = editData.getPlayOrder();
                int currentCount = playOrder.size();
                this.maxCount = 50 - currentCount;

                // Sums getPlayDuration over the play order, skipping indices with no EditRange and
                // narrowing each step to int. Example: three ranges of 200000 give 600000, so
                // remainingMs is 3000000 and maxCount is 47.
                int totalPlayDurationMs = 0;
                for (Integer index : (ArrayList<Integer>) editData.getPlayOrder()) {
                    int rangeIndex = index.intValue();
                    EditData.EditRange editRange = editData.getEditRange(rangeIndex);
                    if (editRange != null) {
                        totalPlayDurationMs = (int) (editRange.getPlayDuration() + totalPlayDurationMs);
                    }
                }
                this.remainingMs = 3600000 - totalPlayDurationMs;
            }
        }

        @Override
        public final void onClick(View v) {
            AlbumAdapter adapter = AlbumAdapter.this;
            // ToggleButton flips its checked state before this listener runs, so isChecked() true
            // means the user is adding a pick; at the limit the flip is undone and a dialog
            // explains. Unpicking still works at the limit.
            if (adapter.selectedCount >= this.maxCount && this.toggleButton.isChecked()) {
                ToggleButton toggle = this.toggleButton;
                toggle.setChecked(!toggle.isChecked());

                AlbumHost host = AlbumAdapter.this.host;
                MovieListFragment fragment = (MovieListFragment)host;

                if (fragment.getActivity() != null) {
                    Context context = fragment.getActivity();
                    AlertDialog.Builder builder= new AlertDialog.Builder(context);
                    builder.setMessage(R.string.album_dialog_select_limit_reached);
                    builder.setPositiveButton(R.string.ok_string, null);
                    builder.show();
                }
                return;
            }

            VideoItem videoItem = this.item;
            int order = videoItem.selectionOrder;
            int pos = this.position;
            // An already picked item is unpicked, which renumbers the picks after it.
            if (order != -1) {
                AlbumAdapter.this.setSelected(pos, false);
                return;
            }

            // An unpickable clip whose dateTaken alone exceeds remainingMs gets the limit message;
            // otherwise it gets the not-selectable message.
            if (!videoItem.selected) {
                int duration = this.remainingMs;
                long videoDuration = videoItem.dateTaken;
                if (duration < videoDuration) {
                    AlbumAdapter.this.showLimitReachedDialog();
                    return;
                }
                AlbumAdapter.this.showNotSelectableDialog();
                return;
            }

            VideoItem currentItem = this.item;
            GyroMetaReader gyroMetaReader = new GyroMetaReader(currentItem.getContentUri());

            // Unless isStorageReady is set, a clip needs both isMcGyroRec and isHfrRec; each
            // failed check unchecks the toggle and shows its own message when the fragment has an
            // activity.
            if (!gyroMetaReader.isMcGyroRec && !AlbumAdapter.this.isStorageReady) {
                this.toggleButton.setChecked(false);
                MovieListFragment fragment = (MovieListFragment) AlbumAdapter.this.host;
                if (fragment.getActivity() != null) {
                    Context context = fragment.getActivity();
                    AlertDialog.Builder builder= new AlertDialog.Builder(context);
                    builder.setMessage(R.string.pref_rt_video_refuse);
                    builder.setPositiveButton(R.string.ok_string, null);
                    builder.show();
                }
                return;
            }

            if (!gyroMetaReader.isHfrRec && !AlbumAdapter.this.isStorageReady) {
                this.toggleButton.setChecked(false);
                MovieListFragment fragment = (MovieListFragment) AlbumAdapter.this.host;
                if (fragment.getActivity() != null) {
                    Context context = fragment.getActivity();
                    AlertDialog.Builder builder= new AlertDialog.Builder(context);
                    builder.setMessage(R.string.pref_rt_meta_refuse);
                    builder.setPositiveButton(R.string.ok_string, null);
                    builder.show();
                }
                return;
            }

            // HEVC is refused whatever isStorageReady holds.
            if (gyroMetaReader.isHevc) {
                this.toggleButton.setChecked(false);
                AlbumAdapter.this.showUnavailableDialog();
                return;
            }

            boolean isHighResolution = gyroMetaReader.is4kRecording;
            boolean showUnsupportedDialog = false;
            if (isHighResolution) {
                Context context = ColloApplication.instance;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (!prefs.getBoolean("video_4k_support", false)) {
                    showUnsupportedDialog = true;
                }
            }

            if (showUnsupportedDialog) {
                this.toggleButton.setChecked(false);
                AlbumAdapter.this.showUnsupportedDialog();
                return;
            }

            long itemDateTaken = this.item.dateTaken;
            long otherDateTaken = AlbumAdapter.this.selectedBytes;

            // Example: remainingMs 3000000, selectedBytes 2900000 and a 200000 item make 3100000,
            // so the pick is undone and the limit dialog shown; with selectedBytes at 2800000 it
            // fits and setSelected records it.
            if (this.remainingMs < otherDateTaken + itemDateTaken) {
                ToggleButton toggle = this.toggleButton;
                toggle.setChecked(!toggle.isChecked());
                AlbumAdapter.this.showLimitReachedDialog();
            } else {
                AlbumAdapter.this.setSelected(this.position, true);
            }
        }
    }

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the current thread's
     * looper.
     */
    public AlbumAdapter(Context context, AlbumHost host, boolean useAlbumInfo) {
        this.host = host;
        this.useAlbumInfo = useAlbumInfo;
        this.isStorageReady = DynamiteUtils.isDebugEnabled(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.showLabels = prefs.getBoolean(context.getString(R.string.pref_show_label), false);
        this.mediaStore = EditData.getInstance(context.getApplicationContext());
        if (useAlbumInfo) {
            ArrayList list = new ArrayList();
            TreeMap indexMap = this.mediaStore.indexMap;
            EditData dataStore = this.mediaStore;
            TreeMap clipFiles = dataStore.getClipFiles();
            // One NamedRange per play-order entry, in play order, with the name from indexMap and
            // width and height from the ClipFile; clipFiles needs an entry for each index, as
            // clipFile is used without a null check.
            for (Integer n : (ArrayList<Integer>)this.mediaStore.getPlayOrder()) {
                int clipIndex = n.intValue();
                EditData.ClipFile clipFile = (EditData.ClipFile)clipFiles.get(clipIndex);
                String clipName = (String)indexMap.get(clipIndex);
                NamedRange namedRange = new NamedRange(clipName, clipFile.width, clipFile.height, null);
                list.add(namedRange);
            }
            this.albumInfos = list;
        }
        this.handler = new Handler();
    }

    /**
     * Has no methods; the adapter casts its host to MovieListFragment wherever it needs one.
     */
    public static interface AlbumHost {
    }

    /**
     * Stores the pickable state on the item and shows it: true shows the check view with an opaque
     * thumbnail, false hides it and dims the thumbnail to 0.3 alpha. Does nothing while the holder
     * has no item.
     */
    public static void setItemChecked(AlbumAdapter.ItemViewHolder itemViewHolder, boolean selected) {
        VideoItem videoItem = itemViewHolder.item;
        if (videoItem != null) {
            videoItem.selected = selected;
            ImageView thumbnail = itemViewHolder.thumbnail;
            View itemView = itemViewHolder.itemView;
            if (selected) {
                int checkButtonId = 2131296614;

                View checkButton = itemView.findViewById(checkButtonId);
                checkButton.setVisibility(View.VISIBLE);
                thumbnail.setAlpha(1.0f);
            } else {
                int checkButtonId = 2131296614;

                View checkButton = itemView.findViewById(checkButtonId);
                checkButton.setVisibility(View.GONE);
                float alpha = 0.3F;
                thumbnail.setAlpha(alpha);
            }
        }
    }


}
