/*
 * Fakes the connectivity, Wi-Fi and telephony services with Robolectric shadows, runs
 * NetworkDataCollector once and checks selected environment values. The collect helper marks a
 * connection of the given type as active, then flattens the collected variables into a map by
 * name. Each test configures the services before calling collect, so the collector sees that
 * state.
 */
package ec.europa.eu.smartmonitor.imlib.environment.collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The test environment of a Wi-Fi connection takes security and frequency from the scan entry of its (quoted) SSID; that
 * of a mobile connection takes its cell from the cell info, or from the cell location when the cell info has no such fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkDataCollectorTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private Map<String, Object> collect(int connectionType) {
        // The fake connection has subtype 0, is available and is in the connected state.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, connectionType, 0, true, NetworkInfo.State.CONNECTED));
        Map<String, Object> env = new HashMap<>();
        // If a name repeats, the later variable replaces the earlier one in the map.
        for (EnvironmentVariable v : new NetworkDataCollector(ctx).collect()) env.put(v.getName(), v.getValue());
        return env;
    }

    @Test
    public void wifiCapabilitiesAndFrequencyComeFromTheScanOfTheConnectedNetwork() {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID and BSSID match the scan entry below, so that entry is the one for the
        // connected network.
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wm).setConnectionInfo(info);
        ScanResult sr = new ScanResult();
        sr.SSID = "home";
        sr.BSSID = "00:11:22:33:44:55";
        sr.capabilities = "[WPA2-PSK-CCMP][ESS]";
        sr.frequency = 2437;
        shadowOf(wm).setScanResults(Collections.singletonList(sr));
        Map<String, Object> env = collect(ConnectivityManager.TYPE_WIFI);
        assertEquals("[WPA2-PSK-CCMP][ESS]", env.get(NetworkDataCollector.ENV_WIFI_CAPABILITIES));
        // The frequency is compared as a boxed Integer, so the collector must store an int value,
        // not a string.
        assertEquals(2437, env.get(NetworkDataCollector.ENV_WIFI_FREQ));
    }

    @Test
    public void aFiveGCellTakesItsCellFromTheCellLocation() {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // The NR cell is built with the builder's defaults and carries no cid or lac of its own.
        shadowOf(tm).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoNrBuilder.newBuilder().build()));
        GsmCellLocation location = new GsmCellLocation();
        // The location's distinct values (lac 17, cid 4242) show that the asserted fields come
        // from it.
        location.setLacAndCid(17, 4242);
        shadowOf(tm).setCellLocation(location);
        Map<String, Object> env = collect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(4242, env.get(NetworkDataCollector.ENV_CELL_CID));
        assertEquals(17, env.get(NetworkDataCollector.ENV_CELL_LAC));
    }
}
