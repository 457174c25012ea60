/*
 * Immutable holder of one position fix: time, coordinates, altitude, accuracy and provider. It is
 * filled either field by field or from an Android Location, and is read back only through getters.
 */
package ec.europa.eu.smartmonitor.measures;

import android.location.Location;

/**
 * The position fix attached to a measure.
 */
public class MeasureLocation {

    private final long time;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final double accuracy;
    private final String provider;

    public MeasureLocation(long time, double latitude, double longitude, double altitude, double accuracy,
                           String provider) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.provider = provider;
    }

    /**
     * Copies the values once, so later changes to loc are not seen; the float accuracy from
     * Location is widened to double.
     */
    public MeasureLocation(Location loc) {
        this(loc.getTime(), loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getAccuracy(),
                loc.getProvider());
    }

    public long getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public String getProvider() {
        return provider;
    }
}
