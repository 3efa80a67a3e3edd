/*
 * Runs when the user confirms deleting the selected clips. It removes each selected thumbnail from
 * the track list, drops those ids from the edit data, plays the clip now at the position of the
 * first deleted one, and refreshes the seek bar and player. When the play order holds only one
 * clip, it instead shows the all-files-missing message, and OK on that message goes to
 * FinishAfterDeleteListener. The activity is reached through the MenuItemClickListener that built
 * this listener.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import jp.co.draratro.imagingedgemobile.movie.R;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

import edit.data.EditData;
import app.album.ThumbnailAdapter;
import app.album.ThumbnailFragment;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    public final MenuItemClickListener owner;

    public DeleteConfirmListener(MenuItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The count is taken before anything is removed, so 1 means the only remaining clip.
        int size = EditData.getInstance(owner.activity.getApplicationContext()).getPlayOrder().size();
        PreviewActivity activity = owner.activity;
        if (size == 1) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setMessage(R.string.msg_all_files_missing);
            alertDialog.setPositiveButton(R.string.btn_ok,
                    new FinishAfterDeleteListener(DeleteConfirmListener.this));
            alertDialog.show();
        } else {
            ThumbnailFragment fragment = activity.trackListFragment;
            if (null != fragment.adapter) {
                // Thumbnails are removed from this list, which is handed back to the adapter
                // through setItems below.
                ArrayList<ThumbnailAdapter.ThumbnailItem> thumbnails = fragment.adapter.getItems();

                // 選択中のアイテムを集める
                ArrayList<Integer> selectedIds = new ArrayList<>();
                for (ThumbnailAdapter.ThumbnailItem thumbnail : fragment.adapter.items) {
                    if (thumbnail.selected) {
                        selectedIds.add(thumbnail.id);
                    }
                }

                if (!selectedIds.isEmpty()) {
                    // Each id removes at most its first matching thumbnail; the break also ends
                    // the for-each right after the list has changed.
                    for (Integer id : selectedIds) {
                        for (ThumbnailAdapter.ThumbnailItem entry : thumbnails) {
                            if (entry.id == id) {
                                thumbnails.remove(entry);
                                break;
                            }
                        }
                    }
                    EditData projectData = fragment.project;
                    if (projectData != null) {
                        // 最初に削除されたアイテムの位置を探す
                        int newIndex = 0;
                        boolean found = false;
                        // newIndex counts play-order positions before the first selected id.
                        // Example: order [4, 7, 2] with 7 and 2 selected gives 1; with no match it
                        // ends at the order's size.
                        for (Integer playIndex : projectData.getPlayOrder()) {
                            int index = playIndex;
                            for (Integer id : selectedIds) {
                                if (index == id.intValue()) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                            newIndex++;
                        }
                        // Clamped to the last remaining thumbnail: in that example one thumbnail
                        // is left, so newIndex becomes 0 and clip 4 plays.
                        if (thumbnails.size() <= newIndex) {
                            newIndex = thumbnails.size() - 1;
                        }
                        fragment.adapter.setItems(thumbnails);
                        fragment.adapter.notifyDataSetChanged();
                        // The listener gets the remaining items first; removeFile then drops the
                        // ids, and onMovieSelected reads the play order after removal at newIndex.
                        fragment.listener.deleteSelectedMovies(fragment.adapter.getItems());
                        for (Integer id : selectedIds) {
                            fragment.project.removeFile(id);
                        }
                        fragment.listener.onMovieSelected(fragment.project.getPlayOrder().get(newIndex));
                    }
                }
            }
            // シークバーの表示更新
            activity.controlFragment.computeTotalDuration();
            activity.controlFragment.drawSegments();

            // シーク更新
            activity.playerFragment.loadMovieIndexes();
            // With one clip left the delete item is hidden, in line with the menu's refusal to
            // delete a lone clip.
            if (EditData.getInstance(activity).getPlayOrder().size() == 1) {
                activity.setDeleteMenuVisible(false);
            }
        }
    }
}
