/*
 * Checks the active network on each connectivity broadcast. Only when one is connected does it
 * switch off its own component and start the measure upload service. A missing network, or one not
 * yet connected, is ignored.
 */
package ec.europa.eu.smartmonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ec.europa.eu.smartmonitor.services.MeasureUploaderService;

/**
 * On a new connection, disables itself and starts the uploader, which enables it again when done.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // Disabling first keeps further connectivity broadcasts from starting the service
            // again; DONT_KILL_APP keeps the running process alive.
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ConnectivityChangedReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            context.startService(new Intent(context, MeasureUploaderService.class));
        }
    }
}
