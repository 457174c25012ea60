package ec.europa.eu.smartmonitor.common.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkHelper {

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isConnectedToInternet(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
            .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The data activity text for a mobile network; for any other network its detailed state.
     */
    public static String getStringActivity(Context ctx, NetworkInfo info) {
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            return TelephonyHelper.getAlphaDataActivity(ctx, tm.getDataActivity());
        }
        return String.valueOf(info.getDetailedState());
    }
}
