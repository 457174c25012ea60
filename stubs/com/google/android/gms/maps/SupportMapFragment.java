// Stand-in for the Google Maps / Play services SDK (a device-service map renderer, not served here): a fragment that holds a map and hands it out on the main thread.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
