/*
 * Builds the home status screen by filling its layout placeholders with child fragments for the
 * mobile network, Bluetooth, test control, speed, speed graph, results, both Wi-Fi bands and the
 * current connection, and keeps a Wi-Fi switch in step with the system Wi-Fi state. onViewCreated
 * casts the hosting activity to OnMainStatusFragmentInteractions and passes it on, so taps on the
 * band graphs and the mobile network panel reach the activity. A receiver is created only when the
 * switch is found. It refreshes the switch on Wi-Fi and connectivity broadcasts and turns Wi-Fi on
 * or off when the user taps the switch. onDestroyView unregisters it.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ec.europa.eu.smartmonitor.R;

import java.util.Map;

/**
 * To handle interaction events use the
 * {@link MainStatusFragment.OnMainStatusFragmentInteractions} interface
 * to handle interaction events.
 */
public class MainStatusFragment extends Fragment {
    /**
     * Log tag of the home screen, which hosts the status child fragments and the Wi-Fi switch.
     */
    private static final String LOG_TAG = "MainStatusFragment";

    /**
     * Taken from the hosting activity in onViewCreated; read by the band graph callbacks and
     * handed to the mobile network child.
     */
    private OnMainStatusFragmentInteractions listener;
    /**
     * Non-null only between a successful registration in onViewCreated and the unregistration in
     * onDestroyView.
     */
    private wifiStateReceiver wifistateReceiver;

    public MainStatusFragment() {
        super();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The cast must come before setupFragments, which hands listener to a child. If the
            // activity does not implement the interface, the exception skips both the child
            // fragments and the receiver.
            listener = (OnMainStatusFragmentInteractions)getActivity();
            setupFragments();
            // Wi-Fi and connectivity broadcasts all lead to the same re-read of WifiManager in
            // onReceive.
            IntentFilter filters = new IntentFilter();
            filters.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filters.addAction("android.net.wifi.STATE_CHANGE");
            filters.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filters.addAction("android.net.wifi.");

            View v = getView();
            if (v != null) {
                SwitchCompat   chk= (SwitchCompat)v.findViewById(R.id.wifi_check_enable_disable);
                if (chk != null) {
                    // The constructor syncs the switch with the current Wi-Fi state at once and
                    // installs the tap handler, so it needs the switch already inflated.
                    wifistateReceiver = new wifiStateReceiver(chk, getActivity());
                    // Registered on the activity, so onDestroyView must unregister it through the
                    // same activity.
                    getActivity().registerReceiver(wifistateReceiver, filters);
                }
            }

        }catch (ClassCastException ex) {
            // Only logged; the screen then shows no child fragments and an unsynced switch.
            Log.e(LOG_TAG, "Main activity must implement OnMainStatusFragmentInteractions");
        }
    }

    @Override
    public void onDestroyView() {
        // The receiver registered in onViewCreated goes with this view.
        if (wifistateReceiver != null) {
            getActivity().unregisterReceiver(wifistateReceiver);
            // Clearing it keeps a later onDestroyView from unregistering the same receiver twice;
            // the next onViewCreated builds a new one.
            wifistateReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the enabled state from WifiManager on every resume.
        wifistateReceiver.setWifiCheckBoxState(getActivity());
    }

    /**
     * Mirrors the system Wi-Fi enabled flag into the switch and pushes user taps back to
     * WifiManager.
     */
    private class wifiStateReceiver extends BroadcastReceiver {
        private final SwitchCompat  checkBoxWifiState;
        private final Context context;

        public wifiStateReceiver(SwitchCompat  checkBox,  Context ctx) {
            checkBoxWifiState = checkBox;
            context = ctx;
            setWifiCheckBoxState(ctx);
            final WifiManager wifi=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // A click listener rather than a checked-change listener, so the setChecked calls in
            // setWifiCheckBoxState never call setWifiEnabled; only user taps do.
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When onClick runs the switch has already toggled, so isChecked is the state
                    // the user asked for.
                    if(((SwitchCompat )v).isChecked()){
                        wifi.setWifiEnabled(true);
                    }else{
                        wifi.setWifiEnabled(false);
                    }
                }
            });
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every filtered broadcast is handled the same way; the intent and its extras are not
            // read.
            setWifiCheckBoxState(context);
        }

        /**
         * Uses the context passed in, not the one stored at construction.
         */
        public void setWifiCheckBoxState(Context context) {
            WifiManager wifi=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if(wifi.isWifiEnabled()){
                checkBoxWifiState.setChecked(true);
            }else{
                checkBoxWifiState.setChecked(false);
            }
        }
    }

    private void setupFragments()
    {
        WifiGraphFragment wifi5GHz = new WifiGraphFragment();
        wifi5GHz.setBandMode(WifiGraphFragment.BandMode.GHz5);
        // Both band graphs run in the compact mode and differ only in band and in which listener
        // method a tap on the whole graph calls; SSID selection is ignored here.
        wifi5GHz.setFullMode(false);
        wifi5GHz.setEventsListener(new WifiGraphFragment.WifiGraphFragmentEventsListener() {
            @Override
            public void onSSSIDSelected(String ssid, Map<String, ScanResult> knownResults) {
                // Not needed in this mode
            }

            @Override
            public void onEntireGraphClicked() {
                listener.onWifi5GClicked();
            }
        });
        WifiGraphFragment wifi2p4GHz = new WifiGraphFragment();
        wifi2p4GHz.setBandMode(WifiGraphFragment.BandMode.GHz2p4);
        wifi2p4GHz.setFullMode(false);
        wifi2p4GHz.setEventsListener(new WifiGraphFragment.WifiGraphFragmentEventsListener() {
            @Override
            public void onSSSIDSelected(String ssid, Map<String, ScanResult> knownResults) {
                // Not needed in this mode
            }

            @Override
            public void onEntireGraphClicked() {
                listener.onWifi2p4GClicked();
            }
        });
        MobileNetworkSignalAndNameFragment mnFragment = new MobileNetworkSignalAndNameFragment();
        mnFragment.setListener(listener);
        BluetoothIndicatorFragment btFragment = new BluetoothIndicatorFragment();
        TestControlFragment testControl = new TestControlFragment();
        TestSpeedFragment testSpeed = new TestSpeedFragment();
        GraphSpeedFragment graphFragment = new GraphSpeedFragment();
        TestResultsFragment testResult = new TestResultsFragment();
        // Called with the activity before the transaction below adds the fragment.
        testResult.registerDefaultDataToBeShown(getActivity());
        ActualConnectionFragment actualConnection = new ActualConnectionFragment();

        // One transaction for all children. replace swaps out any fragment already in a container
        // when the view is rebuilt, and commit applies the changes later, not inside this call.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ss_mobileNetwork, mnFragment)
                .replace(R.id.ss_bluetooth, btFragment)
                .replace(R.id.ss_testcontrol_placeholder, testControl)
                .replace(R.id.ss_testSpeed_placeholder, testSpeed)
                .replace(R.id.ss_graph_placeholder, graphFragment)
                .replace(R.id.ss_testResults_placeholder, testResult)
                .replace(R.id.ss_wifi_Graph_2, wifi2p4GHz)
                .replace(R.id.ss_wifi_Graph, wifi5GHz)
                .replace(R.id.ss_actualconnection, actualConnection)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_status_screen, container, false);
    }


    /**
     * Implemented by the hosting activity. This file calls the two Wi-Fi methods, and the mobile
     * network fragment calls showCellInfo.
     */
    public interface OnMainStatusFragmentInteractions {
        void onWifi2p4GClicked();
        void onWifi5GClicked();
        void showDetailedSpeedMeasurements();
        void showCellInfo();
        void showDetailConnectionInfo();
    }

}
