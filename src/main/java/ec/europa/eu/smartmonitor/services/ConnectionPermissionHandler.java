/*
 * Decides whether an upload may run now. canSendData first checks that uploads are enabled, turns
 * the configured network requirement string into a ConnectionType, then calls isNetworkAvailable.
 * That method walks every network the ConnectivityManager reports and returns true at the first
 * connected one that matches the type. The configuration object is only read, so changes made to
 * it after construction are seen on the next call.
 */
package ec.europa.eu.smartmonitor.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * ec.europa.eu.smartmonitor.services
 * Checks whether the available connections allow data to be sent
 *
 */
public class ConnectionPermissionHandler {
    private Context context;
    private UploaderServiceConfiguration configuration;

    /**
     * Wifi accepts WiFi or WiMAX, Mobile3G also accepts mobile networks with a 3G subtype, and All
     * accepts any connected network.
     */
    public enum ConnectionType {Wifi, Mobile3G, All};

    public ConnectionPermissionHandler(Context ctx, UploaderServiceConfiguration conf)
    {
        context=ctx;
        configuration = conf;
    }

    public boolean canSendData()
    {
        if(!configuration.isUploadEnabled())
            return false;
        // Wifi is the default, so a requirement string other than WIFI, WIFI3G or ALL falls back
        // to the strictest type; matching ignores case, so "wifi3g" still selects Mobile3G.
        ConnectionType needed = ConnectionType.Wifi;
        if (configuration.getNetworkRequired().equalsIgnoreCase("WIFI"))
            needed = ConnectionType.Wifi;
        if (configuration.getNetworkRequired().equalsIgnoreCase("WIFI3G"))
            needed = ConnectionType.Mobile3G;
        if (configuration.getNetworkRequired().equalsIgnoreCase("ALL"))
            needed = ConnectionType.All;
        return isNetworkAvailable(needed);
    }

    /**
     * Check if a network with the given type is accessible
     * @param type the type of the desired connection
     * @return true if it is accessible, false else
     */
    public boolean isNetworkAvailable(ConnectionType type)
    {
        // The system service is looked up through the application context; a missing manager or a
        // missing network list gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null)
        {
            NetworkInfo[] allNets = cm.getAllNetworkInfo();
            if(allNets != null)
            {
                int netType, netSubtype;
                // A network in any state other than CONNECTED never matches, so a WiFi network
                // that is still connecting is skipped and the scan moves on to the next entry.
                for(NetworkInfo info : allNets)
                {
                    netType = info.getType();
                    netSubtype = info.getSubtype();

                    if(type==ConnectionType.All)
                    {
                        if (info.getState()==NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }

                    if(type==ConnectionType.Mobile3G)
                    {
                        // Accepted: a mobile network with a 3G subtype (see is3g), a WiFi or a WiMAX network
                        if (((netType == ConnectivityManager.TYPE_MOBILE && is3g(netSubtype)) || netType == ConnectivityManager.TYPE_WIFI  || netType == ConnectivityManager.TYPE_WIMAX ) && info.getState()==NetworkInfo.State.CONNECTED)
                        {
                            return true;
                        }
                    }

                    if (type==ConnectionType.Wifi)
                    {
                        if ( (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_WIMAX) && info.getState()==NetworkInfo.State.CONNECTED)
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Subtypes outside this list, such as EDGE, GPRS or LTE, are not counted as 3G, so under a
     * WIFI3G requirement a connection over one of them does not allow uploading.
     */
    private boolean is3g(int netSubtype)
    {
        return (netSubtype == TelephonyManager.NETWORK_TYPE_UMTS ||
                netSubtype == TelephonyManager.NETWORK_TYPE_CDMA ||
                netSubtype == TelephonyManager.NETWORK_TYPE_HSDPA ||
                netSubtype == TelephonyManager.NETWORK_TYPE_HSPA ||
                netSubtype == TelephonyManager.NETWORK_TYPE_HSUPA ||
                netSubtype == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                netSubtype == TelephonyManager.NETWORK_TYPE_EVDO_A);
    }
}
