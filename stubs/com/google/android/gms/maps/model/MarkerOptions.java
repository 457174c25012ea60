// Stand-in for the Google Maps / Play services SDK (a device-service map renderer, not served here): how a marker looks.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    float alpha = 1;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
