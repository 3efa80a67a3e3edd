/*
 * Shows help as a preference list loaded from the help_preference XML. The list goes into the
 * window content once permissions are granted, and the up arrow is enabled when there is an action
 * bar.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.co.draratro.imagingedgemobile.movie.R;
import app.movie.ui.BasePermissionActivity;

public class HelpActivity extends BasePermissionActivity {

    public static final class HelpPreferenceFragment extends PreferenceFragment {
        @Override // android.app.Fragment
        public final void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            addPreferencesFromResource(R.xml.help_preference);
        }
    }

    @Override // app.movie.ui.BasePermissionActivity
    public final void onPermissionsGranted() {
        // This uses the platform fragment manager, which the platform PreferenceFragment requires.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new HelpPreferenceFragment()).commit();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
