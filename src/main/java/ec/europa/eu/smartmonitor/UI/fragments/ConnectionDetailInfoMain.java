/*
 * Shows the connection detail screen as a set of child fragments: a device section, a network
 * section, and one detail section that is wifi, cellular or no-connection. onCreateView builds the
 * children, and initFragments fills the slots from the active network and sets display and
 * fixedInfokey. After that, monitoring-service messages drive updateConnectionDetail. It swaps the
 * detail child when the network type changes and reloads fixed details only when the access point
 * or cell key changes. Signal-strength messages go straight to the cellular child.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SignalStrength;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.helpers.CompleteCellularInfo;
import ec.europa.eu.smartmonitor.common.helpers.CompleteWifiInfo;
import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;

public class ConnectionDetailInfoMain extends ServiceConnectedFragment {

    private final String TAG = "ConnectionDetailInfoMain";

    private ConnectionDetailInfoNetwork infoNetwork;
    private ConnectivityManager conMgr;

    private ConnectionDetailInfoCellular infoCellular;
    private ConnectionDetailInfoWifi infoWifi;

    private ConnectionDetailInfoNoConnection infoNoConnection;

    /**
     * Key of the access point or cell whose fixed details are on screen: "WIFI-" plus the BSSID
     * for wifi, the generated cell key for mobile. It starts null and initFragments sets it to an
     * empty string.
     */
    private String fixedInfokey;

    /**
     * Wifi, cellular or none is set when children are built; none is also set after a refresh
     * finds no active network.
     */
    private enum displayType {
        notInitialized,
        initialized,
        none,
        wifi,
        cellular
    }

    /**
     * Which detail child is shown; onMessageReceived ignores messages while this is still
     * notInitialized.
     */
    private displayType display = displayType.notInitialized;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_details, container, false);

        // The transaction is committed in the finally block, so children added before any failure,
        // such as the device section, are still attached.
        FragmentTransaction fragTransaction = getChildFragmentManager().beginTransaction();
        try {
            // conMgr must be set before initFragments runs, because initFragments reads the active
            // network from it.
            conMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            infoNetwork = new ConnectionDetailInfoNetwork();

            ConnectionDetailInfoDevice infoDevice = new ConnectionDetailInfoDevice();
            fragTransaction.add(R.id.dt_device_placeholder, infoDevice);

            infoCellular = new ConnectionDetailInfoCellular();
            infoWifi = new ConnectionDetailInfoWifi();
            infoNoConnection = new ConnectionDetailInfoNoConnection();
            initFragments(fragTransaction);
        }
        catch (Exception ex){
            Toast.makeText(getActivity(), "error loading detail! ", Toast.LENGTH_LONG).show();
            SmartDebugUtils.logError(TAG, "Error loading details " + ex.getLocalizedMessage(), ex);
        }
        finally {
            fragTransaction.commit();
        }
        return v;
    }

    @SuppressLint("NewApi")
    @Override
    public void onMessageReceived(Message msg) {
        // Messages are dropped until initFragments has picked the detail shown.
        if (display == displayType.notInitialized)
            return;
        switch (msg.what) {
            case ISignalMonitoringMessages.MSG_WIFI_INFO:
            case ISignalMonitoringMessages.MSG_WIFI_STATE:
            case ISignalMonitoringMessages.MSG_TELEPHONY_STATE:
            case ISignalMonitoringMessages.MSG_WIFI_SCAN:
                // Any wifi or telephony state change triggers a full refresh against the currently
                // active network; the message payload is not used.
                updateConnectionDetail(getActivity());
                break;

            case ISignalMonitoringMessages.MSG_TELEPHONY_STRENGTH: {
                // This case expects msg.obj to be a SignalStrength, and the helper must return at
                // least three values. A null one (none reported yet) means no update.
                SignalStrength strength = (SignalStrength) msg.obj;
                if (strength == null)
                    break;
                int[] sstrength = TelephonyHelper.getStrenghtInfo(getActivity().getApplicationContext(), strength);

                infoCellular.updateCellularStrength(getActivity(), sstrength[0], sstrength[1], sstrength[2]);
                break;
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Adds the network child only when a network is active; updateConnectionDetail adds it once
     * one connects. Other network types leave the detail slot empty and display unchanged.
     */
    private void initFragments(FragmentTransaction fragTransaction) {
        try{
            // Example: an active wifi network adds the network and wifi children and sets display
            // to wifi; no active network adds only the no-connection child and leaves the network
            // slot empty.
            NetworkInfo netinfo = conMgr.getActiveNetworkInfo();
            if (netinfo != null) {
                fragTransaction.add(R.id.dt_network_placeholder, infoNetwork);
                if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    fragTransaction.add(R.id.dt_detail_placeholder, infoWifi);
                    display = displayType.wifi;
                } else if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    fragTransaction.add(R.id.dt_detail_placeholder, infoCellular);
                    display = displayType.cellular;
                }
                // An empty key never equals a wifi key, which starts with "WIFI-", so the first
                // wifi refresh always loads fixed details.
                fixedInfokey = "";
            } else {
                fragTransaction.add(R.id.dt_detail_placeholder, infoNoConnection);
                display = displayType.none;
                fixedInfokey = "";
            }
        }
        catch (Exception ex){
            SmartDebugUtils.logError(TAG, "Error loading details " + ex.getLocalizedMessage(), ex);
        }
    }

    private String getWifiKey(Context context){
        return "WIFI-" + new CompleteWifiInfo(context).getBSSID();
    }
    private String getCellularKey(Context context){
        return new CompleteCellularInfo(context).generateCellKey();
    }

    private void updateConnectionDetail(Context context) {
        String k;
        FragmentTransaction fragTransaction = getChildFragmentManager().beginTransaction();
        try{
            NetworkInfo netinfo = conMgr.getActiveNetworkInfo();
            if (netinfo != null) {
                // The network child is put back and its fixed info reloaded when the shown type
                // differs from the active type. For example, after starting with no connection
                // (display none) and then joining wifi, both the network and wifi children are
                // placed.
                if(display == displayType.initialized ||
                   (display != displayType.wifi && netinfo.getType() == ConnectivityManager.TYPE_WIFI) ||
                   (display != displayType.cellular && netinfo.getType() == ConnectivityManager.TYPE_MOBILE)){
                    fragTransaction.replace(R.id.dt_network_placeholder, infoNetwork);
                    infoNetwork.updateNetFixedInfo(context);
                }
                // Changing values are refreshed on every call, whatever the type.
                infoNetwork.updateNetInfo(context);

                // fixed details are refreshed only when the access point or cell changes
                if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if(display != displayType.wifi) {
                        fragTransaction.replace(R.id.dt_detail_placeholder, infoWifi);
                        display = displayType.wifi;
                    }
                    k = getWifiKey(context);
                    // The key comparison ignores case, so a BSSID reported once in upper case and
                    // later in lower case counts as the same access point.
                    if(!fixedInfokey.equalsIgnoreCase(k)) { infoWifi.updateWifiFixedInfo(context); fixedInfokey = k;}
                    infoWifi.updateWifiInfo(context);
                } else if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if(display != displayType.cellular) {
                        fragTransaction.replace(R.id.dt_detail_placeholder, infoCellular);
                        display = displayType.cellular;
                    }
                    k = getCellularKey(context);
                    if(!fixedInfokey.equalsIgnoreCase(k)) { infoCellular.updateCellularFixedInfo(context); fixedInfokey = k;}

                    infoCellular.updateCellularInfo(context);
                }
            }
            else {
                // With no active network the network fields are cleared and display becomes none,
                // but the current detail child stays. The next connection of either type then
                // differs from none and triggers the replace calls.
                infoNetwork.clean();
                display = displayType.none;
            }
        }
        catch (Exception ex){
            SmartDebugUtils.logError(TAG, "Error loading details " + ex.getLocalizedMessage(), ex);
        }
        finally {
            // Errors from commit are caught and ignored, so they don't propagate back into the
            // message handler.
            try {
                fragTransaction.commit();
            } catch (Exception ex) {}
        }

    }

    @Override
    protected String identifyThis() {
        // Class.toString gives "class " followed by the fully qualified class name.
        return this.getClass().toString();
    }

    @Override
    protected void initializeFragmentContents(View parent, Activity activity) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
