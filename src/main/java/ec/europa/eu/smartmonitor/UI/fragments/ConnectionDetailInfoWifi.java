/*
 * Shows wifi details in the detail slot of ConnectionDetailInfoMain, split into fixed values
 * (SSID, BSSID, hidden flag, MAC, capabilities) and changing ones (frequency, channel, link
 * speed). Each update reads a fresh CompleteWifiInfo, and onStart fills both groups once.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.helpers.CompleteWifiInfo;

import java.text.NumberFormat;

public class ConnectionDetailInfoWifi extends Fragment {

   /**
    * SSID whose fixed details are on screen; updateWifiInfo reloads them when the current SSID
    * differs from it, ignoring case.
    */
   private String lastSSID = "";

    public ConnectionDetailInfoWifi() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail_wifi, container, false);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateWifiFixedInfo(getActivity());
        updateWifiInfo(getActivity());
    }

    public void updateWifiInfo(Context context){
        if(context != null) {
            CompleteWifiInfo cinfo = new CompleteWifiInfo(context);
            if(!lastSSID.equalsIgnoreCase(cinfo.getSSID())) updateWifiFixedInfo(context);

            NumberFormat nf = NumberFormat.getInstance();
            // Uses locale-aware number formatting, e.g. 2412 becomes "2,412 MHz" in an English
            // locale.
            defaultSetText(R.id.txt_wifi_frequency_value, nf.format(cinfo.getFrequency()) + " MHz");
            defaultSetText(R.id.txt_wifi_channel_value, String.valueOf(cinfo.getChannel()));
            defaultSetText(R.id.txt_wifi_speed_value, nf.format(cinfo.getLinkSpeed()) + " Mbit/s");
        }
    }

    public void updateWifiFixedInfo(Context context) {
        if (context != null) {
            CompleteWifiInfo cinfo = new CompleteWifiInfo(context);
            lastSSID = cinfo.getSSID();
            defaultSetText(R.id.txt_wifi_ssid_value, cinfo.getSSID());
            defaultSetText(R.id.txt_wifi_bssid_value, cinfo.getBSSID());
            defaultSetText(R.id.txt_wifi_hiddenbssid_value, cinfo.getHiddenSSID() ? "true" : "false");
            defaultSetText(R.id.txt_wifi_mac_value, cinfo.getMacAddress());
            defaultSetText(R.id.txt_wifi_capabilities_value, cinfo.getCapabilities());
        }
    }

    /**
     * Sets the text directly and does nothing when the fragment has no view or the layout has no
     * such id.
     */
    private void defaultSetText(int id, String text){
        final TextView tv = (getView()!=null)?(TextView)getView().findViewById(id):null;
        if(tv!=null) tv.setText(text);
    }
}
