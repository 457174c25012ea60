// Stand-in for the Google Maps / Play services SDK (a device-service map renderer, not served here): map controls, not drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
