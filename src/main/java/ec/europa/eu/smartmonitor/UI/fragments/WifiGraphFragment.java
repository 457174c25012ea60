/*
 * Shows Wi-Fi access points as channel-spanning entries on a WifiGraph for one frequency band,
 * kept in step with the scan, state and connection messages that a monitoring service sends back.
 * Scan lists pass from onMessageReceived into scanResultsReceived. That method removes BSSIDs no
 * longer reported, turns frequencies into channels, and adds or refreshes entries, recording each
 * shown result in a map keyed by BSSID. Graph clicks come back through onEntryClicked, which
 * reports the whole graph, lets the user pick among overlapping entries, or hands the chosen value
 * and that map to a registered listener. manageRequestForPickingWifi connects to a saved network
 * by SSID or opens the system Wi-Fi picker.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.glib.WifiGraph;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WifiGraphFragment extends ServiceConnectedFragment implements WifiGraph.OnClickedEntryListener {

    /**
     * Request code sent with the system Wi-Fi picker intent; both places that launch the picker
     * use this same code.
     */
    private final static int WIFIPICKER_REQUEST_CODE = 4321;

    /**
     * Markers looked for inside ScanResult.capabilities; OPEN is returned when none of the other
     * three appears.
     */
    public static final String WEP = "WEP";
    public static final String PSK = "PSK";
    public static final String EAP = "EAP";
    public static final String OPEN = "Open";

    /**
     * Each band holds its visible channel window, the channel span drawn for every access point,
     * and a background drawable, all read from the static fields below.
     */
    public enum BandMode {
        GHz2p4(BAND_2p4_MIN_CHANNEL, BAND_2p4_MAX_CHANNEL, BAND_2p4_CHANNEL_WIDTH, BAND_2p4_BACKGROUND),
        GHz5(BAND_5_MIN_CHANNEL, BAND_5_MAX_CHANNEL, BAND_5_CHANNEL_WIDTH, BAND_5_BACKGROUND);

        private int chMin;
        private int chMax;
        private int bandWidthInChannels;
        private int backgroundId;

        BandMode(int chMin, int chMax, int bandWidthInChannels, int backgroundId) {
            this.chMin = chMin;
            this.chMax = chMax;
            this.bandWidthInChannels = bandWidthInChannels;
            this.backgroundId = backgroundId;
        }
    }

    /**
     * The 2.4 GHz window runs from -1 to 15, so converted channels 1 to 15 fall inside it, each
     * drawn four channels wide.
     */
    private static int BAND_2p4_MIN_CHANNEL = -1;
    private static int BAND_2p4_MAX_CHANNEL = 15;
    private static int BAND_2p4_CHANNEL_WIDTH = 4;
    private static int BAND_2p4_BACKGROUND = R.drawable.wifi_background_2p4g;

    /**
     * The 5 GHz window runs from 33 to 166, so 5170 MHz (channel 34) through 5825 MHz (channel
     * 165) fit, each drawn eight channels wide.
     */
    private static int BAND_5_MIN_CHANNEL = 33;
    private static int BAND_5_MAX_CHANNEL = 166;
    private static int BAND_5_CHANNEL_WIDTH = 8;
    private static int BAND_5_BACKGROUND = R.drawable.wifi_background_5g;

    /**
     * Callbacks for the host: one for a click that hit no entry, one for a chosen entry together
     * with the fragment's current map of known results.
     */
    public interface WifiGraphFragmentEventsListener {
        public void onEntireGraphClicked();
        public void onSSSIDSelected(String bssid, Map<String, ScanResult> knownResults);
    }

    /**
     * Maps BSSID to the last ScanResult drawn on the graph; only results that passed the band and
     * power filter are stored, and listeners receive this same map object, so it keeps changing
     * with later scans.
     */
    private Map<String, ScanResult> knownScanResults = new HashMap<String, ScanResult>();
    private WifiGraphFragmentEventsListener listener;
    private WifiGraph graphWdg;
    /**
     * Only handed to the graph inside initializeFragmentContents; changing it later does not reach
     * a graph that is already set up.
     */
    private boolean isFullMode;
    private BandMode bandMode = BandMode.GHz2p4;

    public WifiGraphFragment() {
    }

    public void setEventsListener(WifiGraphFragmentEventsListener l) {
        this.listener = l;
    }

    public void setFullMode(boolean isFullMode) {
        this.isFullMode = isFullMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifigraph_simple, container, false);
    }

    /**
     * Counts 5 MHz steps from a band's first channel, e.g. 2437 gives 25/5+1 = 6 and 5180 gives
     * 10/5+34 = 36; integer division rounds down, so 2484 gives 72/5+1 = 15; anything outside both
     * ranges gives -1.
     */
    private int convertWiFiFrequencyToChannel(int freq) {
        if (freq >= 2412 && freq <= 2484) {
            return (freq - 2412) / 5 + 1;
        } else if (freq >= 5170 && freq <= 5825) {
            return (freq - 5170) / 5 + 34;
        } else {
            return -1;
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Handles three kinds of service reply; any other message code is ignored.
        switch (msg.what) {
            case ISignalMonitoringMessages.MSG_WIFI_INFO:
                try {
                    WifiInfo currentConnection = (WifiInfo)msg.obj;
                    WifiGraph graph = getWifiGraph();
                    if (graph != null) {
                        if (currentConnection != null) {
                            String bssid = currentConnection.getBSSID();
                            // Quotes are stripped before matching graph entries; a null BSSID
                            // throws here, before the selection is cleared, so the empty catch
                            // leaves the graph as it was.
                            bssid = bssid.replace("\"", "");
                            graph.clearAllSelections();
                            graph.selectEntryWithBSSID(bssid);
                        } else {
                            graph.clearAllSelections();
                        }
                    }
                } catch (Exception e) {}
                break;
            case ISignalMonitoringMessages.MSG_WIFI_STATE:
                // Disabling and disabled count as an empty scan, which removes every entry from
                // the graph.
                int currentKnownWifiState = msg.arg1;
                switch (currentKnownWifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_DISABLED:
                        scanResultsReceived(null);
                        break;
                    default:
                        break;
                }
                break;
            case ISignalMonitoringMessages.MSG_WIFI_SCAN:
                try {
                    // A null payload is skipped instead of being treated as an empty scan, unlike
                    // the disabled states above; a payload of the wrong type ends in the empty
                    // catch.
                    if (msg.obj != null) {
                        List<ScanResult> scanResults = (List<ScanResult>) msg.obj;
                        scanResultsReceived(scanResults);
                    }
                } catch (Exception e) {}
                break;
        }
    }

    /**
     * Null counts as an empty scan, so every known entry is removed. Removals run in a first pass
     * and additions in a second, so an entry is dropped only when its BSSID is absent from the
     * whole new list.
     */
    public void scanResultsReceived(List<ScanResult> scanResults) {
        WifiGraph graph = getWifiGraph();

        // Remove the elements from the graph who doesn't have the corresponding scanResult.
        Iterator<String> knownIterator = knownScanResults.keySet().iterator();
        // Entries are removed through the iterator so the map can shrink while it is walked; if
        // removeWifi throws, the BSSID stays in the map and is checked again on the next scan.
        while (knownIterator.hasNext()) {
            String knownBSSID = knownIterator.next();
            boolean foundInScanResults = false;
            if (scanResults != null) {
                for (ScanResult sr : scanResults) {
                    if (knownBSSID.equals(sr.BSSID)) {
                        foundInScanResults = true;
                        break;
                    }
                }
            }
            if (!foundInScanResults) {
                try {
                    if (graph != null) {
                        graph.removeWifi(knownBSSID);
                    }
                    knownIterator.remove();
                } catch (Exception e) {}
            }
        }

        //Update and add all the list's elements.
        if (scanResults != null) {
            for (ScanResult sr : scanResults) {
                String bssid = sr.BSSID;
                int signalStrength = sr.level;
                int centerChannel = convertWiFiFrequencyToChannel(sr.frequency);

                // Keeps a result only when a graph exists, its channel lies in the current band's
                // inclusive window and its level is no higher than the graph's maximum power; a
                // known BSSID that now fails this test keeps its earlier map entry, because the
                // removal pass already saw it in the list.
                if (graph != null && centerChannel <= bandMode.chMax && centerChannel >= bandMode.chMin && signalStrength <= graph.getMaxPower()) {
                    int channelWidth = bandMode.bandWidthInChannels;
                    knownScanResults.put(bssid, sr);
                    // Every kept result goes to addWifi on every scan, even BSSIDs already drawn;
                    // the style name must match one registered with setColorConfiguration in
                    // initializeFragmentContents.
                    graph.addWifi(bssid, sr.SSID, signalStrength, centerChannel, channelWidth, isScanResultFreeWifi(sr) ? "cc_free" : "cc_sec");
                }
            }
        }
    }

    /**
     * Checks the markers from the end of the array, so EAP wins over PSK and PSK over WEP; e.g.
     * "[WPA2-PSK-CCMP][ESS]" gives PSK and "[ESS]" gives Open.
     */
    public static String getScanResultSecurity(ScanResult scanResult) {
        final String cap = scanResult.capabilities;
        final String[] securityModes = { WEP, PSK, EAP };
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }
        return OPEN;
    }

    /**
     * Chooses between the free and secured colour styles for each graph entry.
     */
    public static boolean isScanResultFreeWifi(ScanResult scanResult) {
        return getScanResultSecurity(scanResult).equals(OPEN);
    }

    /**
     * A null list means the click hit no entry; more than one value means overlapping entries,
     * settled through a dialog; otherwise the first value is reported directly.
     */
    @Override
    public void onEntryClicked(List<String> ssidValuesClicked) {
        if (ssidValuesClicked == null) {
            if (listener != null) {
                listener.onEntireGraphClicked();
            } //Else no listener registered
        } else if (ssidValuesClicked.size() > 1) {
            buildAndShowSelectOverlappingEntitiesDialog(ssidValuesClicked);
        } else {
            String clickedSSID = ssidValuesClicked.get(0);
            if (listener != null) {
                listener.onSSSIDSelected(clickedSSID, knownScanResults); // Single element => choose it
            }
        }
    }

    /**
     * Lists the overlapping values in a cancellable dialog; picking one makes it the graph's only
     * selection and reports it, while cancelling changes nothing.
     */
    private void buildAndShowSelectOverlappingEntitiesDialog(List<String> ssidValuesClicked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.fragment_wifigraph_dialog_item);
        arrayAdapter.addAll(ssidValuesClicked);
        builder.setCancelable(true);

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, and the adapter holds the values in the
                // order of the clicked list.
                String selectedBSSID = arrayAdapter.getItem(which);

                WifiGraph graph = getWifiGraph();
                if (graph != null) {
                    graph.clearAllSelections();
                    graph.selectEntryWithBSSID(selectedBSSID);
                }

                if (listener != null) {
                    listener.onSSSIDSelected(selectedBSSID, knownScanResults);
                }
            }
        });

        builder.show();
    }

    /**
     * Filtering uses the new band from the next scan on, but the graph's channel range and
     * background are only applied in initializeFragmentContents.
     */
    public void setBandMode(BandMode bandMode) {
        this.bandMode = bandMode;
    }

    /**
     * Requests fresh state and scan data, configures the graph from the current band and mode, and
     * marks the access point the device is connected to.
     */
    @Override
    protected void initializeFragmentContents(View parent, Activity activity) {
        // Asks the service for the state and the scan results. Replies arrive through
        // onMessageReceived.
        sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_WIFI_STATE, null));
        sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_WIFI_SCAN, null));

        WifiGraph graph = getWifiGraph();
        if (graph != null) {
            // The local reference is replaced by a lookup in the parent view; graphWdg itself is
            // not updated here.
            graph = (WifiGraph) parent.findViewById(R.id.wg);
            graph.setRangeOfChannelValues(bandMode.chMin, bandMode.chMax);
            graph.setFullMode(isFullMode);
            graph.setOnEntryClickedListener(this);
            graph.setBackgroundResource(bandMode.backgroundId);

            Resources res = parent.getContext().getResources();
            // Registers the two style names that scanResultsReceived uses, each with fill and
            // margin colours for the normal and selected states plus a title background.
            graph.setColorConfiguration("cc_sec", res.getColor(R.color.color_wifi_secure_fill), res.getColor(R.color.color_wifi_secure_margin), res.getColor(R.color.color_wifi_secure_fill_select), res.getColor(R.color.color_wifi_secure_margin_select), R.drawable.wifi_title_background_secured, -1);
            graph.setColorConfiguration("cc_free", res.getColor(R.color.color_wifi_free_fill), res.getColor(R.color.color_wifi_free_margin), res.getColor(R.color.color_wifi_free_fill_select), res.getColor(R.color.color_wifi_free_margin_select), R.drawable.wifi_title_background_free, -1);
        }

        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            //Setting the initial state of screen (which wifi is selected)
            if (graph != null) {
                // Same rule as the MSG_WIFI_INFO reply, applied at start-up: disabled Wi-Fi clears
                // all selections, and a connection with a BSSID makes that entry the only
                // selection.
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null) {
                        graph.clearAllSelections();
                        String bssid = info.getBSSID();
                        if (bssid != null) {
                            bssid = bssid.replace("\"", "");
                            graph.selectEntryWithBSSID(bssid);
                        }
                    }
                } else {
                    graph.clearAllSelections();
                }
            }
        }
    }

    /**
     * Returns the runtime class's toString, so a subclass reports its own name.
     */
    @Override
    protected String identifyThis() {
        return getClass().toString();
    }

    /**
     * Drops the cached graph so that getWifiGraph looks it up again in the next view instead of
     * keeping the destroyed one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.graphWdg = null;
    }

    /**
     * Does nothing when the SSID already matches the current connection, ignoring case. Otherwise
     * it reconnects to a saved network with exactly that SSID, or opens the system picker when
     * none is saved or a connect step reports failure.
     */
    public void manageRequestForPickingWifi(String ssidSelected) {
        WifiConfiguration existent = getThisWifiFromTheListOfConfiguredNetworks(ssidSelected);
        boolean tryToConnect = true;
        WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo winfo = wifiManager.getConnectionInfo();
        if (winfo != null) {
            // getSSID() quotes a UTF-8 name, the graph's SSID is plain.
            if (ssidSelected.equalsIgnoreCase(winfo.getSSID().replace("\"", ""))) {
                tryToConnect = false;
            }
        }

        if (tryToConnect) {
            if (existent == null) {
                Intent intentWifipicker = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                startActivityForResult(intentWifipicker, WIFIPICKER_REQUEST_CODE);
            } else {
                //Connect automatically to that wifi.
                boolean isAllSuccesful = wifiManager.disconnect();
                isAllSuccesful &= wifiManager.enableNetwork(existent.networkId, true);
                // The non-short-circuit & makes reconnect run even after disconnect or
                // enableNetwork has failed; passing true to enableNetwork disables the other saved
                // networks.
                if (!(isAllSuccesful & wifiManager.reconnect())) {
                    Intent intentWifipicker = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                    startActivityForResult(intentWifipicker, WIFIPICKER_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * Returns the first saved configuration whose SSID without quotes equals the argument
     * case-sensitively, or null when the list is null or nothing matches.
     */
    private WifiConfiguration getThisWifiFromTheListOfConfiguredNetworks(String ssid) {
        WifiConfiguration ret = null;
        WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration w : configuredNetworks) {
                if (w != null) {
                    // The stored SSID is quoted like WifiInfo's; the whole name must match, so
                    // "Home" does not pick a stored "Home2".
                    if ((w.SSID != null) && ssid.equals(w.SSID.replace("\"", ""))) {
                        ret = w;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Finds the graph in the current view on first use and caches it; it returns null before the
     * view exists or after onDestroyView, which is why every caller checks for null.
     */
    protected WifiGraph getWifiGraph() {
        if (graphWdg == null && getView() != null) {
            graphWdg = (WifiGraph)getView().findViewById(R.id.wg);
        }
        return graphWdg;
    }

}
