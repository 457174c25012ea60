// Stand-in for the Google Maps / Play services SDK (a device-service map renderer, not served here): the visible rectangle.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
