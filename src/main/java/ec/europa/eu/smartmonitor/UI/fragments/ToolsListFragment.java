/*
 * Inflates the tools layout and, once the activity exists, attaches click listeners to the
 * traceroute and discovery buttons, which do nothing when clicked.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ec.europa.eu.smartmonitor.R;

/** Display a list of Tools (Traceroute, discovery, etc) */
public class ToolsListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.fragment_toolslist, container, false);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Traceroute button, no action yet
        Button buttopTraceRoot = (Button) getView().findViewById(R.id.button_traceroot);
        buttopTraceRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Discovery button, no action yet
        Button buttopDiscovery = (Button) getView().findViewById(R.id.button_discovery);
        buttopDiscovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
