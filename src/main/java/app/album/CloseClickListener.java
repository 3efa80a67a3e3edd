/*
 * Finishes the activity hosting the LicenseFragment when the bound view is clicked, closing the
 * license screen.
 */
package app.album;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    LicenseFragment fragment;

    CloseClickListener(LicenseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.getActivity().finish();
    }
}
