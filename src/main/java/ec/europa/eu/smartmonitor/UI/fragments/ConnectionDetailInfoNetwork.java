/*
 * Shows network-level details for the active connection: local IP, gateway, netmask, DHCP, lease,
 * DNS, external IP and NAT status. Interface values are gathered by CollectNetinfoInBackground, an
 * AsyncTask given the context and this fragment, which writes results through defaultSetText. The
 * external IP comes from an asynchronous server request whose callbacks write through the same
 * method. updateNetInfo refreshes the state and activity text and starts the task,
 * updateNetFixedInfo only starts the task, and clean blanks the fields when no network is active.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.helpers.NetworkHelper;
import ec.europa.eu.smartmonitor.common.helpers.NetworkInterfaceInfo;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.rest.gson.GetNetworkInformationResponse;

public class ConnectionDetailInfoNetwork extends Fragment {

    /**
     * The background task compares this with getCheck's string and rewrites the field values only
     * when the two differ.
     */
    private String lastCheck = "";

    public ConnectionDetailInfoNetwork() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail_network, container, false);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fills the screen as soon as the fragment starts, before any refresh message arrives.
        new CollectNetinfoInBackground().execute(getActivity(), this);
        updateNetInfo(getActivity());
    }

    public void updateNetInfo(Context context){
        if(context != null) {
            new CollectNetinfoInBackground().execute(context, this);
            // State shows connected or not-connected from the active NetworkInfo; with no active
            // network, both the state and activity texts are left as they were.
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = connMgr.getActiveNetworkInfo();
            if (netinfo != null) {
                defaultSetText(R.id.txt_network_state_value, netinfo.isConnected() ? context.getResources().getString(R.string.fragment_detail_network_state_connected) : context.getResources().getString(R.string.fragment_detail_network_state_notconnected));
                defaultSetText(R.id.txt_network_activity_value, NetworkHelper.getStringActivity(context, netinfo));
            }
        }
    }
    public void updateNetFixedInfo(Context context) {
        new CollectNetinfoInBackground().execute(context, this);
    }

    public String getCheck(NetworkInterfaceInfo ninfo){
       return ninfo.getIPAddress(true) + ninfo.getGateway() + ninfo.getNativeDNS1();
    }

    public void clean(){
        defaultSetText(R.id.txt_network_localip_value, "");
        defaultSetText(R.id.txt_network_gwip_value, "");
        defaultSetText(R.id.txt_network_netmask_value, "");
        defaultSetText(R.id.txt_network_dhcp_value, "");
        defaultSetText(R.id.txt_network_lease_value, "");
        defaultSetText(R.id.txt_network_dns1_value, "");
        defaultSetText(R.id.txt_network_dns2_value, "");
        defaultSetText(R.id.txt_network_externapip_value, "");
        // The state field gets a fixed message instead of being blanked, so the screen shows why
        // the other fields are empty.
        defaultSetText(R.id.txt_network_state_value, "No data connection!");
        defaultSetText(R.id.txt_network_activity_value, "");
    }

    /**
     * Looks up the view by id and posts the change to it, which lets the background task and
     * network callbacks call this from other threads. Nothing happens when the fragment has no
     * view or the id is not in its layout.
     */
    private void defaultSetText(final int id, final String text){
        final TextView tv = (getView()!=null)?(TextView)getView().findViewById(id):null;
        if(tv!=null)
            tv.post(new Runnable() {
                @Override
                public void run() {
                    tv.setText(text);
                }
            });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Static, so it holds no implicit fragment reference; the fragment is passed explicitly as
     * args[1].
     */
    private static  class  CollectNetinfoInBackground extends AsyncTask <Object, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            synchronized (this) {
                // Arguments must be passed in the order context, fragment, as every execute call
                // here does.
                Context context = (Context) args[0];
                final ConnectionDetailInfoNetwork frag= (ConnectionDetailInfoNetwork)args[1];

                if (context != null) {
                    NetworkInterfaceInfo ninfo = new NetworkInterfaceInfo(context);
                    if (ninfo != null) {
                        if(!frag.lastCheck.equals(frag.getCheck(ninfo))) {
                            final String localIP = ninfo.getIPAddress(true);
                            frag.defaultSetText(R.id.txt_network_localip_value, localIP);
                            frag.defaultSetText(R.id.txt_network_gwip_value, ninfo.getGateway());
                            // A missing netmask shows the not-available text; other values are
                            // shown as returned.
                            if (ninfo.getNetMask() == null)
                                frag.defaultSetText(R.id.txt_network_netmask_value, context.getResources().getString(R.string.detail_not_available));
                            else
                                frag.defaultSetText(R.id.txt_network_netmask_value, ninfo.getNetMask());
                            frag.defaultSetText(R.id.txt_network_dhcp_value, ninfo.getDhcpServerAddress());
                            frag.defaultSetText(R.id.txt_network_lease_value, String.valueOf(ninfo.getLeaseDuration()));
                            frag.defaultSetText(R.id.txt_network_dns1_value, ninfo.getNativeDNS1());
                            frag.defaultSetText(R.id.txt_network_dns2_value, ninfo.getNativeDNS2());
                            // The external-address request is asynchronous; its callbacks run
                            // later and update only the external IP and NAT fields.
                            Functional.Instance(context).GetNetworkInformationResponseAsync(new Response.Listener<GetNetworkInformationResponse>() {
                                @Override
                                public void onResponse(GetNetworkInformationResponse response) {
                                    // Prefers reportedip and falls back to useraddress when
                                    // reportedip is null or empty.
                                    String extIP = (response.reportedip != null && response.reportedip.length() > 0) ?response.reportedip : response.useraddress;

                                    frag.defaultSetText(R.id.txt_network_externapip_value, extIP);
                                    if (extIP.equalsIgnoreCase(localIP))
                                        frag.defaultSetText(R.id.txt_network_natstatus_value, "Not Natted");
                                    else
                                        frag.defaultSetText(R.id.txt_network_natstatus_value, "Natted");
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On a failed request these fields show placeholder values
                                    // instead of staying blank.
                                    frag.defaultSetText(R.id.txt_network_externapip_value, "0.0.0.0");
                                    frag.defaultSetText(R.id.txt_network_natstatus_value, "n.a.");
                                }
                            });

                        }
                    }
                }
            }
            return true;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }

}
