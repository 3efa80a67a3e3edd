/*
 * Checks the data-sharing content provider and the settings repository's saving path under
 * Robolectric. The first test calls the provider directly without being a signed partner. It
 * expects a SecurityException on both query and update, then confirms the DATA_SHARE preferences
 * were left untouched. The second test registers a partner package whose signature does not match,
 * seeds the last saved path in DATA_SHARE, and reads the saving path back for two app modes.
 */
package jp.co.draratro.imagingedgemobile.movie.startup;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppMode;
import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.ImagingEdgeAppsContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataShareProviderTest {
    /**
     * Both calls in the refusal test go to this authority; no path segment is added.
     */
    private static final Uri URI = Uri.parse("content://jp.co.draratro.imagingedgemobile.movie.provider");

    /** A caller that is not a signed partner gets the provider's SecurityException, for reads and writes. */
    @Test
    public void untrustedCallerIsRefused() {
        // Built directly rather than reached through a resolver, so each call lands in the
        // provider's own query and update methods.
        ImagingEdgeAppsContentProvider provider = Robolectric.setupContentProvider(ImagingEdgeAppsContentProvider.class);
        try {
            provider.query(URI, new String[]{"selected_region"}, null, null, null);
            fail();
        } catch (SecurityException expected) {
        }
        // The update carries FR so that a write getting through would show up in DATA_SHARE below.
        ContentValues values = new ContentValues();
        values.put("selected_region", "FR");
        try {
            provider.update(URI, values, null, null);
            fail();
        } catch (SecurityException expected) {
        }
        // The refused update must have written nothing: SELECTED_REGION is still absent rather
        // than FR.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("DATA_SHARE", 0).getString("SELECTED_REGION", null));
    }

    /** An installed partner whose signature does not match is not queried; its last saved path is used. */
    @Test
    public void savingPathFallsBackForInstalledPartner() {
        PackageInfo info = new PackageInfo();
        info.packageName = AppMode.UXportal.getPackageName();
        info.signatures = new Signature[]{new Signature("0102")};
        // Installing the package makes it present on this host while its signature still fails to
        // match, which selects the stored-path fallback instead of a query.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // The stored path is tagged with the partner's package name in LATEST_SAVING_PATH_APP;
        // commit writes synchronously so the repository reads it at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA_SHARE", 0).edit()
                .putString("LATEST_SAVING_PATH", "/sdcard/DCIM/partner/")
                .putString("LATEST_SAVING_PATH_APP", AppMode.UXportal.getPackageName()).commit();
        assertEquals("/sdcard/DCIM/partner/", ColloApplication.instance.settingsRepository.getSavingPath(AppMode.UXportal));
        // The other mode gets null because the saved path is tagged with the partner's package,
        // not its own.
        assertNull(ColloApplication.instance.settingsRepository.getSavingPath(AppMode.ImagingEdgeMobile));
    }
}
