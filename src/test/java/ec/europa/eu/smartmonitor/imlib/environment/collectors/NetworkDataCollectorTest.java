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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The test environment of a Wi-Fi connection takes security and frequency from the scan entry of its (quoted) SSID. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkDataCollectorTest {

    @Test
    public void wifiCapabilitiesAndFrequencyComeFromTheScanOfTheConnectedNetwork() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wm).setConnectionInfo(info);
        ScanResult sr = new ScanResult();
        sr.SSID = "home";
        sr.BSSID = "00:11:22:33:44:55";
        sr.capabilities = "[WPA2-PSK-CCMP][ESS]";
        sr.frequency = 2437;
        shadowOf(wm).setScanResults(Collections.singletonList(sr));
        Map<String, Object> env = new HashMap<>();
        for (EnvironmentVariable v : new NetworkDataCollector(ctx).collect()) env.put(v.getName(), v.getValue());
        assertEquals("[WPA2-PSK-CCMP][ESS]", env.get(NetworkDataCollector.ENV_WIFI_CAPABILITIES));
        assertEquals(2437, env.get(NetworkDataCollector.ENV_WIFI_FREQ));
    }
}
