// Stand-in for the Google Maps / Play services SDK (a device-service map renderer, not served here): keeps its camera and markers; the visible
// region is that of a 512 x 512 pixel view at the camera's zoom, and the camera listener is called on each move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraListener;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    /** Markers are not drawn, so they are never clicked. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraListener != null) cameraListener.onCameraChange(camera);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        // half the view, in degrees: 256 px at zoom z span 360 / 2^z degrees of longitude
        double half = 360 / Math.pow(2, camera.zoom);
        LatLng t = camera.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
            new LatLng(Math.max(-85, t.latitude - half), t.longitude - half),
            new LatLng(Math.min(85, t.latitude + half), t.longitude + half))));
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        markers.add(m);
        return m;
    }

    /** Stand-in only: the markers on the map, for tests. */
    public List<Marker> getMarkers() {
        return markers;
    }
}
