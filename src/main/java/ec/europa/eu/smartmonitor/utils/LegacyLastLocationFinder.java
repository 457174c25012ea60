package ec.europa.eu.smartmonitor.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import ec.europa.eu.smartmonitor.utils.base.ILastLocationFinder;

/**
 * Finds the best last known fix over all providers. When that fix is older than minTime (epoch
 * ms) or less accurate than minDistance (m), it asks once for a fresh fix and hands it to the
 * listener set with setChangedLocationListener.
 */
public class LegacyLastLocationFinder implements ILastLocationFinder {
    protected LocationListener locationListener;
    protected LocationManager locationManager;
    protected Context context;

    public LegacyLastLocationFinder(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Location getLastBestLocation(int minDistance, long minTime) {
        Location best = null;
        for (String provider : locationManager.getAllProviders()) {
            Location l;
            try {
                l = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            }
            if (l == null) continue;
            // a fix newer than minTime beats older ones; among newer ones the most accurate wins,
            // among older ones the latest
            boolean fresh = l.getTime() > minTime, bestFresh = best != null && best.getTime() > minTime;
            if (best == null || (fresh && !bestFresh)
                || (fresh == bestFresh && (fresh ? l.getAccuracy() < best.getAccuracy() : l.getTime() > best.getTime())))
                best = l;
        }
        if (locationListener != null && (best == null || best.getTime() <= minTime || best.getAccuracy() > minDistance)) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            String provider = locationManager.getBestProvider(criteria, true);
            try {
                if (provider != null)
                    locationManager.requestLocationUpdates(provider, 0, 0, singleUpdateListener, context.getMainLooper());
            } catch (SecurityException e) {
                // without location permission no fresh fix comes
            }
        }
        return best;
    }

    protected LocationListener singleUpdateListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (locationListener != null && location != null) locationListener.onLocationChanged(location);
            locationManager.removeUpdates(singleUpdateListener);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };

    @Override
    public void setChangedLocationListener(LocationListener l) {
        locationListener = l;
    }

    @Override
    public void cancel() {
        locationManager.removeUpdates(singleUpdateListener);
    }
}
