/*
 * Handles OK on the all-files-missing dialog from DeleteConfirmListener: it resets the shared edit
 * data, sets result code 3 and finishes the preview activity, which it reaches through two owner
 * links.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.content.DialogInterface;

import edit.data.EditData;

public final class FinishAfterDeleteListener implements DialogInterface.OnClickListener {
    public final DeleteConfirmListener owner;

    public FinishAfterDeleteListener(DeleteConfirmListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        EditData.reset(owner.owner.activity.getApplicationContext());
        owner.owner.activity.setResult(3);
        owner.owner.activity.finish();
    }
}
