// Stand-in for the Google Maps / Play services SDK (a device-service map renderer, not served here): a camera move to a target and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
