package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.os.Bundle;

import androidx.fragment.app.a_2;
import androidx.fragment.app.k_2;

import appbar.ToolbarHolder;
import jp.co.draratro.imagingedgemobile.movie.R;
import app.movie.ui.BasePermissionActivity;
import app.album.LicenseFragment;

/**
 * Shows the bundled license text in a fragment. Unlike HelpActivity, it builds its UI in onCreate
 * without waiting for the permissions callback.
 */
public class OssLicenseActivity extends BasePermissionActivity {
    @Override // app.movie.ui.BasePermissionActivity
    public final void onPermissionsGranted() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_license);
        M0().a(true);
        ((ToolbarHolder) M0()).toolbar.refresh();
        k_2 fm = I0();
        a_2 beginTransaction = new a_2(fm);
        LicenseFragment licenseFragment = new LicenseFragment();
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putString("text_name", "OSS_License.txt");
        licenseFragment.B(fragmentBundle);
        beginTransaction.d(R.id.frameLayout, licenseFragment);
        beginTransaction.f();
    }
}
