package ec.europa.eu.smartmonitor.common.helpers;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Facts of the current Wi-Fi connection; the capabilities come from the scan entry of its BSSID.
 */
public class CompleteWifiInfo {
    private final WifiManager wifiManager;
    private final WifiInfo info;

    public CompleteWifiInfo(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        info = wifiManager.getConnectionInfo();
    }

    public String getSSID() { return info.getSSID() != null ? info.getSSID() : ""; }

    public String getBSSID() { return info.getBSSID(); }

    public int getFrequency() { return info.getFrequency(); }

    /**
     * The channel of the frequency: 2484 MHz is 14, other 2.4 GHz ones count from 2407 MHz and
     * 5 GHz ones from 5000 MHz, in 5 MHz steps.
     */
    public int getChannel() {
        int f = info.getFrequency();
        if (f == 2484) return 14;
        return f < 2484 ? (f - 2407) / 5 : (f - 5000) / 5;
    }

    public int getLinkSpeed() { return info.getLinkSpeed(); }

    public boolean getHiddenSSID() { return info.getHiddenSSID(); }

    public String getMacAddress() { return info.getMacAddress(); }

    public String getCapabilities() {
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null && info.getBSSID() != null)
            for (ScanResult r : results)
                if (info.getBSSID().equalsIgnoreCase(r.BSSID)) return r.capabilities;
        return "";
    }
}
