/*
 * Shows a one-line label naming the current network: the Wi-Fi SSID, the mobile operator name plus
 * a network type label, or " Disconnected". The label is computed when the view is created and
 * again whenever the bound service sends a Wi-Fi or telephony state message, delivered through
 * ServiceManager after connectToService registers the fragment. The registration is removed in
 * onDestroyView.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.helpers.CompleteWifiInfo;
import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;
import ec.europa.eu.smartmonitor.common.service.IApplicationBindedToService;
import ec.europa.eu.smartmonitor.common.service.ServiceManager;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;

public class ActualConnectionFragment extends Fragment
implements ServiceManager.IServiceMessagesReceiver
{

	protected static final String LOG_TAG = "netBravo connection";
	private ConnectivityManager conMgr;

    private TextView textViewConnectionDetail;

	private View view;

	private ServiceManager serviceManager;
	
    /**
     * initializeFragmentContents sets conMgr and the text view that updateInternetConnection
     * reads, so it must run before the first update.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {  
        view = inflater.inflate(R.layout.actionview_connection, container, false);

		connectToService();

		initializeFragmentContents();
		updateInternetConnection();

        textViewConnectionDetail = (TextView) view.findViewById(R.id.txt_connection_info);

		return view;
    }   



    @Override
    public void onMessageReceived(Message msg) {
		// Messages can arrive as soon as the fragment is registered; they are ignored until the
		// text view has been found.
		final boolean isInitialized = textViewConnectionDetail != null;

		if (isInitialized)
		{
			// connection state messages from the service
			switch (msg.what) {
			case ISignalMonitoringMessages.MSG_WIFI_INFO:
			case ISignalMonitoringMessages.MSG_WIFI_STATE:
			case ISignalMonitoringMessages.MSG_TELEPHONY_STATE:
			case ISignalMonitoringMessages.MSG_WIFI_SCAN:
				updateInternetConnection();
				break;
			default:
				break;
			}
		}
	}    

    protected void initializeFragmentContents()
    {
		conMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        textViewConnectionDetail = (TextView) view.findViewById(R.id.txt_connection_info);
        textViewConnectionDetail.setText("-");
	}


	/**
	 * Reads the active network from ConnectivityManager; for an active network that is neither
	 * Wi-Fi nor mobile the label is left empty.
	 */
	private void updateInternetConnection()
	{
        NetworkInfo netinfo = conMgr.getActiveNetworkInfo();
        String infoText = "";
        if (netinfo!=null)
        {
	        if (netinfo.getType() == ConnectivityManager.TYPE_WIFI)
	        {
	        	CompleteWifiInfo cinfo = new CompleteWifiInfo(getActivity());
	            // Double quotes are stripped from the SSID before it is displayed.
	            infoText = cinfo.getSSID().replace("\"", "");
        	}
	        else if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE)
	        {
	            TelephonyManager telephonyManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	        	infoText = telephonyManager.getNetworkOperatorName();
	        	
	        	String cellInfo = TelephonyHelper.getAlphaNetworkTypes(getActivity(),telephonyManager.getNetworkType(),true); 
	        	infoText += " "+cellInfo;
	        }    	
        }
        else
        {
            infoText = " Disconnected";
        }

        // Labels longer than 21 characters are cut to their first 13 plus "..", 15 characters in
        // all; for example a 25-character operator string becomes its first 13 characters followed
        // by the two dots.
        if (infoText.length()>21)
        	infoText = infoText.substring(0,13)+"..";
        
        textViewConnectionDetail.setText(infoText);
	}	

	/**
	 * Gets ServiceManager from the application object and registers this fragment for its
	 * messages. A ClassCastException means the application does not implement
	 * IApplicationBindedToService, and a NullPointerException leaves no registration; both are
	 * logged, and the screen still works without live updates.
	 */
	private void connectToService() 
	{
		try
		{
			serviceManager = ((IApplicationBindedToService) getActivity().getApplicationContext()).getServiceManager();
			serviceManager.addServiceMessagesReceiver(this);	
		}
		catch (ClassCastException ex)
		{
			Log.e(LOG_TAG,"activity is not implementing IActivityBindedToService : no connection to service available");
		}
		catch (NullPointerException ex)
		{
			Log.e(LOG_TAG,"activity does not have a service binded : no connection to service available");
		}
	}

	@Override
	public void onDestroyView() {
		// Unregistering stops callbacks into a fragment whose views are gone; clearing the field
		// keeps a later call from unregistering again.
		if (serviceManager != null) {
			serviceManager.removeServiceMessagesReceiver(this);
			serviceManager = null;
		}
		super.onDestroyView();
	}
}
