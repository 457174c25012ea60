// Stand-in for the Google Maps / Play services SDK (a device-service map renderer, not served here): a rectangle.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
