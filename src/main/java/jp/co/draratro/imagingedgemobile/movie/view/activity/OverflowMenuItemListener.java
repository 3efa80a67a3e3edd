/*
 * Handles the overflow popup's items: reset asks for confirmation and passes OK to
 * ResetEditConfirmListener, exit shows the activity's leave-editor confirmation, settings opens
 * SettingActivity, and other items do nothing.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import jp.co.draratro.imagingedgemobile.movie.R;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

public final class OverflowMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final OverflowMenuClickListener owner;

    public OverflowMenuItemListener(OverflowMenuClickListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_reset_edit: {
                AlertDialog.Builder confirm = new AlertDialog.Builder(owner.activity);
                confirm.setMessage(R.string.msg_reset_edit_confirm);
                // ResetEditConfirmListener reaches the activity as owner.owner, through this
                // listener and its OverflowMenuClickListener.
                confirm.setPositiveButton(R.string.btn_ok, new ResetEditConfirmListener(OverflowMenuItemListener.this));
                confirm.setNegativeButton(R.string.btn_cancel, null);
                confirm.show();
                break;
            }
            case R.id.menu_exit_edit: {
                // Exit leaves the choice to the activity's dialog, the same one that Back shows in
                // preview mode.
                owner.activity.showExitConfirmDialog();
                break;
            }
            case R.id.menu_edit_settings: {
                Intent intent = new Intent(owner.activity, SettingActivity.class);
                owner.activity.startActivity(intent);
                break;
            }
            default:
                break;
        }
        // Returns false for every item, leaving the click unconsumed.
        return false;
    }
}
