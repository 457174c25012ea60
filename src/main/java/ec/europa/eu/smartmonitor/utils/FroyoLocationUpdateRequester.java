/*
 * Registers and removes location updates through the LocationManager held by the base class. Every
 * call is gated on the ACCESS_FINE_LOCATION permission, and a method does nothing when the
 * permission is missing. The active request methods listen to the network and GPS providers, each
 * only if enabled, and ignore the criteria argument; the passive methods use the passive provider.
 * Each operation comes in a PendingIntent form and a LocationListener form.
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

import ec.europa.eu.smartmonitor.utils.base.LocationUpdateRequester;

public class FroyoLocationUpdateRequester extends LocationUpdateRequester {
   /**
    * Context used for the permission checks, except in the listener form of
    * requestLocationUpdates, which checks against its own context argument.
    */
   protected Context context;
    public FroyoLocationUpdateRequester(LocationManager locationManager, Context context) {
        super(locationManager);
        this.context = context;
    }

    /**
     * Registers with the passive provider, which delivers fixes that other requests obtain;
     * minTime and minDistance pass through unchanged.
     */
    @Override
    public void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent){

        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER, minTime, minDistance, pendingIntent);
        }
    }

    @Override
    public void requestPassiveLocationUpdates(long minTime, long minDistance, LocationListener listener){

        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER, minTime, minDistance, listener);
        }
    }

    /**
     * When permitted, registers the same PendingIntent with both network and GPS, so it may
     * receive fixes from both; a disabled provider is skipped.
     */
    @Override
    public void requestLocationUpdates(long minTime, long minDistance,
                                       Criteria criteria, PendingIntent pendingIntent) {
        final boolean isPermitted = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_FINE_LOCATION));
        if (isPermitted) {
            // We can request all the location providers
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, minTime, minDistance, pendingIntent);
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, minTime, minDistance, pendingIntent);
            }
        } else {
            // Without the permission, falls back to the passive method, and only if the passive
            // provider is enabled; that method applies its own permission check.
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                requestPassiveLocationUpdates(minTime, minDistance, pendingIntent);
            }
        }
    }

    /**
     * Uses the same provider choice as the PendingIntent form, but checks the permission against
     * the context argument rather than the stored field.
     */
    @Override
    public void requestLocationUpdates(long minTime, long minDistance,
                                          Criteria criteria, LocationListener listener,
                                          Context context) {
        final boolean isPermitted = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION));
        if (isPermitted) {
            // We can request all the location providers
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, minTime, minDistance, listener);
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, minTime, minDistance, listener);
            }
        } else {
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                requestPassiveLocationUpdates(minTime, minDistance, listener);
            }
        }
    }

    /**
     * Removal is skipped when the permission is not granted.
     */
    @Override
    public void stopLocationUpdates(PendingIntent pendingIntent) {
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager.removeUpdates(pendingIntent);
        }
    }

    @Override
    public void stopLocationUpdates(LocationListener listener) {
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager.removeUpdates(listener);
        }
    }
}
