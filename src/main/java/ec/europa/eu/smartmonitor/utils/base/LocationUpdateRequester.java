/*
 * Keeps the LocationManager passed in by a subclass and declares passive and criteria-based
 * requests plus a stop. Each comes in a PendingIntent variant and a LocationListener variant, and
 * a subclass decides how each maps onto the platform.
 */
package ec.europa.eu.smartmonitor.utils.base;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Registers and removes location updates in the way the platform allows.
 */
public abstract class LocationUpdateRequester {
    protected LocationManager locationManager;

    protected LocationUpdateRequester(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public abstract void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent);

    public abstract void requestPassiveLocationUpdates(long minTime, long minDistance, LocationListener listener);

    public abstract void requestLocationUpdates(long minTime, long minDistance, Criteria criteria, PendingIntent pendingIntent);

    public abstract void requestLocationUpdates(long minTime, long minDistance, Criteria criteria,
                                                LocationListener listener, Context context);

    public abstract void stopLocationUpdates(PendingIntent pendingIntent);

    /**
     * SignalMonitorService calls this listener form before each new request, so its updates
     * restart from none.
     */
    public abstract void stopLocationUpdates(LocationListener listener);
}
