// Stand-in for the Google Maps / Play services SDK (a device-service map renderer, not served here): nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
