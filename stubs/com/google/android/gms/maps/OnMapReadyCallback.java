// Stand-in for the Google Maps / Play services SDK (a device-service map renderer, not served here): map callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
