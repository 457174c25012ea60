/*
 * Builds a connection state where only one of Wi-Fi and mobile is connected, with a given mobile
 * subtype. It then asks ConnectionPermissionHandler whether data may be sent under a given upload
 * flag and "network required" value. Each case creates a fresh configuration, so no setting
 * carries over between calls.
 */
package ec.europa.eu.smartmonitor.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The upload rule: which connection the user's "network required" setting lets data go over. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectionPermissionHandlerTest {

    private boolean canSend(String required, boolean enabled, int type, int subtype) {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo only = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        // Whichever of Wi-Fi and mobile is not under test is registered as disconnected, so only
        // the tested type is up.
        int other = type == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf(cm).setNetworkInfo(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, other, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(type, only);
        UploaderServiceConfiguration conf = new UploaderServiceConfiguration();
        conf.setUploadEnabled(enabled);
        conf.setNetworkRequired(required);
        return new ConnectionPermissionHandler(ctx, conf).canSendData();
    }

    @Test
    public void wifiOnlySettingRefusesMobileButAllowsWifi() {
        assertFalse(canSend("WIFI", true, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
        // The lower-case value is expected to work like "WIFI".
        assertTrue(canSend("wifi", true, ConnectivityManager.TYPE_WIFI, 0));
    }

    @Test
    public void wifi3gAcceptsUmtsButNotLte() {
        assertTrue(canSend("WIFI3G", true, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
        // Under WIFI3G, a UMTS subtype passes but LTE is refused.
        assertFalse(canSend("WIFI3G", true, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
    }

    @Test
    public void allAcceptsAnyConnectionUnlessUploadDisabled() {
        assertTrue(canSend("ALL", true, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        // With upload disabled, even Wi-Fi is refused under ALL.
        assertFalse(canSend("ALL", false, ConnectivityManager.TYPE_WIFI, 0));
    }
}
