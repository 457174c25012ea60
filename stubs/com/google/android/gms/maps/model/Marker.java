// Stand-in for the Google Maps / Play services SDK (a device-service map renderer, not served here): a placed marker; its info window is not drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public void showInfoWindow() {
    }
}
