/*
 * Displays cellular network details and offers three update methods that a host calls to refresh
 * separate groups of fields. updateCellularFixedInfo and updateCellularInfo each build a fresh
 * CompleteCellularInfo from the given context and write its values. updateCellularStrength only
 * formats numbers passed in by the caller. onStart fills both info groups once. Every write goes
 * through defaultSetText, which skips the write while no view exists, so the updates may be called
 * before the view is created or after it is destroyed.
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
import ec.europa.eu.smartmonitor.common.helpers.CompleteCellularInfo;
import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;

public class ConnectionDetailInfoCellular extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_detail_cellular,
            container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Initial fill so the fields show values before any telephony callback arrives.
        updateCellularFixedInfo(getActivity());
        updateCellularInfo(getActivity());
    }

    // complete cellular information
    public void updateCellularInfo(Context context) {

        if (context != null) {
            CompleteCellularInfo info = new CompleteCellularInfo(context);
            // technology
            defaultSetText(R.id.txt_cellular_technology_value, info.getAlphaNetworkType(true));
            defaultSetText(R.id.txt_cellular_data_state_value, info.getAlphaDataState());
            defaultSetText(R.id.txt_cellular_data_activity_value, info.getAlphaDataActivity());
            // roaming
            defaultSetText(R.id.txt_cellular_roaming_value,
                    info.isNetworkRoaming() ? context.getString(R.string.generalYes) :
                        context.getString(R.string.generalNo));
        }
    }

    // Fixed cellular info
    public void updateCellularFixedInfo(Context context) {
        if (context != null) {
            CompleteCellularInfo info = new CompleteCellularInfo(context);
            // phone type
            defaultSetText(R.id.txt_cellular_phonetype_value, info.getAlphaPhoneType());
            // SIM operator
            defaultSetText(R.id.txt_cellular_simoperatorcode_value, info.getSimOperator());
            defaultSetText(R.id.txt_cellular_simoperator_value, info.getSimOperatorName());
            // Network operator
            defaultSetText(R.id.txt_cellular_netoperatorcode_value, info.getNetworkOperator());
            defaultSetText(R.id.txt_cellular_netoperator_value, info.getNetworkOperatorName());
            // current LAC / cell id
            defaultSetText(R.id.txt_cellular_cell_value, info.getReadableLocation());
        }
    }

    // signal strength updater
    public void updateCellularStrength(Context ctx, int power, int asu, int level) {
        // cellular ASU value
        defaultSetText(R.id.txt_cellular_asu_value,
            asu >= 0  ? String.valueOf(asu) : " - ");
        // level information
        defaultSetText(R.id.txt_cellular_level_value, TelephonyHelper.getAlphaLevel(ctx, level));
        // cellular strength
        defaultSetText(R.id.txt_cellular_strengh_value, power < -1 ?
            String.valueOf(power) + " DBm" : " - ");
    }

    /**
     * Looks the id up in this fragment's root view and casts it to TextView; a missing root or id
     * skips the write.
     */
    private void defaultSetText(int id, String text) {
        // if its initialized
        TextView view = getView() != null ? (TextView) getView().findViewById(id) : null;
        if (view != null) {
            view.setText(text);
        }
    }
}
