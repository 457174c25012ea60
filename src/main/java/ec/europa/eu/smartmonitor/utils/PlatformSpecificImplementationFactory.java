/*
 * Chooses which implementation of each location, strict-mode and shared-preference interface the
 * app gets, using the SUPPORTS_* flags in SmartMonitorConstants. The static methods keep no state,
 * and each call builds a new object.
 */
package ec.europa.eu.smartmonitor.utils;

import android.content.Context;
import android.location.LocationManager;

import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;
import ec.europa.eu.smartmonitor.utils.base.ILastLocationFinder;
import ec.europa.eu.smartmonitor.utils.base.IStrictMode;
import ec.europa.eu.smartmonitor.utils.base.LocationUpdateRequester;
import ec.europa.eu.smartmonitor.utils.base.SharedPreferenceSaver;

public class PlatformSpecificImplementationFactory {
    
    /**
     * The flags are not consulted here, so every caller gets a LegacyLastLocationFinder.
     */
    public static ILastLocationFinder getLastLocationFinder(Context ctx) {
        return new LegacyLastLocationFinder(ctx);
    }
    
    public static IStrictMode getStrictMode() {
        if (SmartMonitorConstants.SUPPORTS_HONEYCOMB) {
            return new HoneycombStrictMode();
        } else if (SmartMonitorConstants.SUPPORTS_GINGERBREAD) {
            return new LegacyStrictMode();
        } else {
            // When neither flag is set the result is null, so callers must check it before use.
            return null;
        }
    }
    
    public static LocationUpdateRequester getLocationUpdateRequester(
            LocationManager locationManager, Context ctx) {
        return new FroyoLocationUpdateRequester(locationManager, ctx);
    }
    
    public static SharedPreferenceSaver getSharedPreferenceSaver(Context ctx) {
        // The flags are tested from newest to oldest, so when several are set the first matching
        // branch wins.
        if (SmartMonitorConstants.SUPPORTS_GINGERBREAD) {
            return new GingerbreadSharedPreferenceSaver(ctx);
        } else if (SmartMonitorConstants.SUPPORTS_FROYO) {
            return new FroyoSharedPreferenceSaver(ctx);
        } else {
            return new LegacySharedPreferenceSaver(ctx);
        }  
    }
}
