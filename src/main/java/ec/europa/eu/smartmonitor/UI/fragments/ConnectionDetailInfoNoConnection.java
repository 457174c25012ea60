/*
 * Shows the static no-connection layout in the detail slot of ConnectionDetailInfoMain, which adds
 * it when no network is active at start; it has no update methods of its own.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ec.europa.eu.smartmonitor.R;

public class ConnectionDetailInfoNoConnection extends Fragment {

    public ConnectionDetailInfoNoConnection() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail_noconnection, container, false);

        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
