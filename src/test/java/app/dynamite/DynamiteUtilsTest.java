/*
 * Runs DynamiteUtils' network and debug checks under Robolectric. Before each call the test shapes
 * either the shadow ConnectivityManager's active network capabilities or the default shared
 * preferences, then asserts the boolean the check returns.
 */
package app.dynamite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The network gate before the policy fetch and the debug switch that relaxes the clip checks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DynamiteUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a fresh capabilities object holding just one transport and sets it on the
     * active network. The check therefore sees that transport alone, and transports from earlier
     * calls don't carry over.
     */
    private boolean withTransport(int transport) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return DynamiteUtils.hasActiveNetwork(context);
    }

    @Test
    public void networkCountsOnlyCellularOrWifi() {
        assertTrue(withTransport(NetworkCapabilities.TRANSPORT_WIFI));
        // Ethernet alone is rejected, which shows the check accepts only some transports rather
        // than any connection.
        assertFalse(withTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    @Test
    public void noActiveNetwork() {
        // With the default network marked inactive, the check must return false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        assertFalse(DynamiteUtils.hasActiveNetwork(context));
    }

    @Test
    public void debugSwitchIsOffUntilItsKeyIsSet() {
        // Relies on the default preferences starting without the key, which Robolectric's fresh
        // application for each test provides.
        assertFalse(DynamiteUtils.isDebugEnabled(context));
        // commit writes synchronously, so the very next read sees the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_debug", true).commit();
        assertTrue(DynamiteUtils.isDebugEnabled(context));
    }
}
