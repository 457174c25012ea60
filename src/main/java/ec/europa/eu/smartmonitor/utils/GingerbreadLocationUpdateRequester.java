/*
 * Replaces the two active requestLocationUpdates methods with a single call each that passes the
 * Criteria to LocationManager, letting it pick the provider instead of registering network and GPS
 * separately. Passive requests and removal are inherited unchanged. Both methods still do nothing
 * without ACCESS_FINE_LOCATION.
 */
package ec.europa.eu.smartmonitor.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

public class GingerbreadLocationUpdateRequester extends FroyoLocationUpdateRequester {
    public GingerbreadLocationUpdateRequester(LocationManager locationManager, Context context) {
        super(locationManager, context);
    }

    @Override
    public void requestLocationUpdates(long minTime, long minDistance,
                                          Criteria criteria, PendingIntent pendingIntent) {
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager.requestLocationUpdates(minTime, minDistance, criteria, pendingIntent);
        }
    }

    /**
     * Listener callbacks are delivered on the main looper of the given context, which is also the
     * context used for the permission check.
     */
    @Override
    public void requestLocationUpdates(long minTime, long minDistance,
                                          Criteria criteria, LocationListener listener,
                                          Context context) {
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager.requestLocationUpdates(minTime, minDistance, criteria, listener,
                    context.getMainLooper());
        }
    }

}
