package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Reset-edit asks for confirmation first. Exit reuses PreviewActivity's exit dialog, and the
 * settings item opens SettingActivity. Always returns false.
 */
public final class OverflowMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final OverflowMenuClickListener owner;

    public OverflowMenuItemListener(OverflowMenuClickListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case 2131296486: {
                AlertDialog.Builder confirm = new AlertDialog.Builder(owner.activity);
                confirm.setMessage(2131820757);
                confirm.setPositiveButton(2131820592, new ResetEditConfirmListener(OverflowMenuItemListener.this));
                confirm.setNegativeButton(2131820583, null);
                confirm.show();
                break;
            }
            case 2131296495: {
                owner.activity.showExitConfirmDialog();
                break;
            }
            case 2131296496: {
                Intent intent = new Intent(owner.activity, SettingActivity.class);
                owner.activity.startActivity(intent);
                break;
            }
            default:
                break;
        }
        return false;
    }
}
