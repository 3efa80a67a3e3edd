/*
 * Shows the open-source license text. onCreate sets the layout and adds a LicenseFragment to its
 * frame layout, passing the name of the text file as a fragment argument.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.draratro.imagingedgemobile.movie.R;
import app.movie.ui.BasePermissionActivity;
import app.album.LicenseFragment;

public class OssLicenseActivity extends BasePermissionActivity {
    @Override // app.movie.ui.BasePermissionActivity
    public final void onPermissionsGranted() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_license);
        // There is no null check here, so the theme must supply an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction beginTransaction = fm.beginTransaction();
        LicenseFragment licenseFragment = new LicenseFragment();
        Bundle fragmentBundle = new Bundle();
        // The fragment gets the file name under the key text_name.
        fragmentBundle.putString("text_name", "OSS_License.txt");
        licenseFragment.setArguments(fragmentBundle);
        beginTransaction.add(R.id.frameLayout, licenseFragment);
        beginTransaction.commit();
    }
}
