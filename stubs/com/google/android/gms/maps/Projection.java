// Stand-in for the Google Maps / Play services SDK (a device-service map renderer, not served here): the visible region of the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion region;

    Projection(VisibleRegion region) {
        this.region = region;
    }

    public VisibleRegion getVisibleRegion() {
        return region;
    }
}
