package ec.europa.eu.smartmonitor.imlib.environment;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Date;

/**
 * Keeps the best fix seen so far across calls to getLocation, judging each provider's last known
 * fix by age and accuracy.
 */
public class LastKnownLocation {

    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private Location lastKnownLocation = null;
    private LocationManager locationManager;
    /**
     * Order in which providers are asked. A fix from a later provider replaces the kept one only
     * if isBetterLocation prefers it.
     */
    private static final String[] LOCATION_QUERY_ORDER = { LocationManager.GPS_PROVIDER,
                                                    LocationManager.NETWORK_PROVIDER,
                                                    LocationManager.PASSIVE_PROVIDER };
    /**
     * 300000 ms is 5 minutes.
     */
    private static final long REJECT_LOCATION_TIME = 300000L; // reject entries older than 5 min

    public LastKnownLocation(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A fix older than five minutes is dropped, unless nothing is kept yet. In that case even a
     * stale fix is accepted.
     */
    private void updateCurrentLocation(Location currentLocation) {

        // reject location if too old
        if ( ((System.currentTimeMillis() - currentLocation.getTime()) > REJECT_LOCATION_TIME) &&
                lastKnownLocation != null)
                return;

        // check best
        if (isBetterLocation(currentLocation, lastKnownLocation)) {
            lastKnownLocation = currentLocation;
        }
    }

    /**
     * True when location should replace currentBestLocation. A fix 3 minutes newer wins outright
     * and one 3 minutes older loses outright. Within two minutes either way, accuracy decides.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean toReturn = false;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            toReturn = true;
        } else if (location == null) {
            toReturn = false;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved.
            if (isSignificantlyNewer) {
                toReturn = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                toReturn = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                        .getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    toReturn = true;
                } else if (isNewer && !isLessAccurate) {
                    toReturn = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    toReturn = true;
                }
            }
        }
        return toReturn;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Returns the kept fix. This can come from an earlier call when no enabled provider offers a
     * better one, and it is null if no fix has ever been found.
     */
    public Location getLocation() {

        // query all providers in order of preference
        for (String p : LOCATION_QUERY_ORDER) {
            boolean enabled = locationManager.isProviderEnabled(p);
            if (enabled) {
                Location location = locationManager.getLastKnownLocation(p);
                if (location != null)
                    updateCurrentLocation(location);
            }
        }

        return lastKnownLocation;
    }

    public static String locationToString(Location location) {
        if (location == null)
            return "NONE";
        else {
            StringBuffer sb = new StringBuffer();
            double lat = location.getLatitude();
            sb.append("[");
            sb.append(lat);
            sb.append(", ");
            double longt = location.getLongitude();
            sb.append(longt);
            sb.append("], accuracy: ");
            sb.append(location.getAccuracy());
            sb.append("m @");
            sb.append(new Date(location.getTime()));
            return sb.toString();
        }
    }

}
