// Stand-in for the Google Maps / Play services SDK (a device-service map renderer, not served here): result codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
