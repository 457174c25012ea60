/*
 * Shows a Google map of Wi-Fi measurement markers for the visible area and a search box that moves
 * the map to an address. onCreateView embeds a SupportMapFragment as a child and, if Play services
 * are available, asks for the map asynchronously. onMapReady stores the map, centers it and
 * installs the camera and marker listeners. Camera changes schedule loadMeasures through a
 * one-second delay that each new change restarts. loadMeasures sends the visible bounds and center
 * to the REST service, and the response listener redraws all markers while the error listener
 * offers a retry dialog. The map, progress bar and the request in flight are fields shared by
 * these callbacks.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.rest.DeviceAuthParameters;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.rest.gson.GetMeasurementsResponse;
import ec.europa.eu.smartmonitor.rest.gson.GetMeasurementsWifiInfo;
import ec.europa.eu.smartmonitor.rest.gson.GsonRequest;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NearestWifiFragment extends Fragment implements LocationListener, GoogleMap.OnMarkerClickListener, SearchView.OnQueryTextListener, OnMapReadyCallback {

    private final String LOG_TAG = "NearestWifiFragment";

    private SearchView search;
    private SupportMapFragment mapView;
    private GoogleMap map;
    private ProgressBar progress;
    private Geocoder geocoder;
    /**
     * The request in flight, or null. It is assigned when the REST runnable runs, and cleared by
     * either listener or by the cancel in loadMeasures.
     */
    private GsonRequest<GetMeasurementsResponse> measureRequest = null;


    /**
     * Created with the fragment on the main thread, so runLoadMeasures is posted to and runs on
     * that thread.
     */
    private Handler delayLoadMeasureHandler = new Handler();
    private Runnable runLoadMeasures = new Runnable() {
        @Override
        public void run() {
            loadMeasures();
        }
    };

    /**
     * Debounces loading: each camera change removes the pending run and schedules a new one, so
     * only the position where the camera rests for a second sends a request.
     */
    private final GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            if (map != null) {
                // Reads the map's current position rather than the callback argument.
                CameraPosition pos = map.getCameraPosition();
                delayLoadMeasureHandler.removeCallbacks(runLoadMeasures);

                // At zoom 6 or less the pending load is only cancelled; for example, zooming out
                // to 5 sends no request and the old markers stay.
                if (pos.zoom > 6) {
                    // load measures only when zoomed in far enough
                    delayLoadMeasureHandler.postDelayed(runLoadMeasures, 1000);
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        try {
            // Any exception during setup is logged below and the method returns a null view.
            view = inflater.inflate(R.layout.fragment_nearestwifi, container, false);
            progress = (ProgressBar) view.findViewById(R.id.map_progress_bar);
            if (progress != null)
                progress.setVisibility(View.INVISIBLE);

            FrameLayout mapFrame = (FrameLayout) view.findViewById(R.id.map_container);
            if (mapFrame != null) {
                mapView = SupportMapFragment.newInstance();
                // The map goes into this fragment's child manager, so it lives and is restored with
                // this view. The commit is asynchronous, so the map only arrives later through
                // getMapAsync/onMapReady.
                getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapView).commit();
                // Runs right after the commit call, before the child map fragment is attached;
                // getMapAsync then delivers the map to onMapReady later.
                setUpMapIfNeeded();
            }
            search = (SearchView) view.findViewById(R.id.search_map);
            // Expects the SearchView to exist; if it is absent, the exception is caught below and
            // no view is returned.
            setupSearchView();

        }catch (Exception ex) {
            SmartDebugUtils.logError(LOG_TAG, "Error inflating map view", ex);
            view = null;
        }
        return view;
    }

    private void setupSearchView() {
        search.setIconifiedByDefault(false);
        search.setOnQueryTextListener(this);
        search.setSubmitButtonEnabled(true);
        search.setQueryHint(getString(R.string.map_search_text));
    }

    private final Response.Listener<GetMeasurementsResponse> responseListener = new Response.Listener<GetMeasurementsResponse>() {
        @Override
        public void onResponse(GetMeasurementsResponse response) {
            // Cleared first, so a later loadMeasures does not cancel a request that has already
            // finished.
            measureRequest = null;
            if (progress != null)
                progress.setVisibility(View.INVISIBLE);

            if (map != null && getView() != null) {
                // Each response replaces the whole marker set rather than adding to it.
                map.clear();
                if (response != null) {
                    for (GetMeasurementsWifiInfo info : response.wifi) {
                        String Title;
                        // Cluster entries that carry extra data are titled with extra.title; a
                        // null iscluster counts as not a cluster, and those entries use the SSID.
                        if (info.iscluster != null && info.iscluster && info.extra != null) {
                            Title = info.extra.title;
                        } else {
                            Title = info.ssid;
                        }

                        if (map != null && getView() != null) {
                            map.addMarker(new MarkerOptions().position(new LatLng(info.lat, info.lon)).alpha(0.7f).title(Title));
                        }
                    }
                }
            }

        }
    };

    @Override
    public void onMapReady(GoogleMap theMap) {
        if (theMap != null) {
            map = theMap;
            // Also registers this fragment for location updates, which last until onDestroyView.
            Location location = getLocation();
            map.getUiSettings().setMyLocationButtonEnabled(false);

            // The my-location layer is shown only with fine location permission; its button is
            // hidden either way.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }


            // Installed only once the map exists, so no measurements load before onMapReady.
            map.setOnCameraChangeListener(onCameraChangeListener);
            map.setOnMarkerClickListener(this);

            if (location != null) {
                // Centers at zoom 15 on the last known location, which is above the zoom-6
                // threshold, so the resulting camera change schedules a first load.
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15);
                map.animateCamera(center);

            } else {
                // A fixed fallback position at zoom 15, used when no last known location exists.
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(45.808774, 8.630405), 15);
                map.animateCamera(center);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the device locale; onQueryTextSubmit reads it, so searches depend on this running
        // first.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        // on this screen we will log the device identifier
        DeviceAuthParameters devParams = new DeviceAuthParameters(getActivity());
        Answers.getInstance().logCustom(new CustomEvent("Nearest wifi")
                .putCustomAttribute("InstanceId", devParams.getDeviceId()));
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (map == null) {
            try {
                // A failure only logs and shows a toast; setUpMap still runs.
                MapsInitializer.initialize(getActivity());
            } catch (Exception ex) {
                SmartDebugUtils.logError(LOG_TAG, "Could not initialize google play: " + ex.getMessage(), ex);
                Toast.makeText(getActivity(), getString(R.string.error_googlemap_view_loadlib) + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
            setUpMap();
        }
    }

    private void setUpMap() {
        // Called for its side effect of registering location updates; the location itself is
        // discarded here.
        getLocation();
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());

        switch (result) {
            case ConnectionResult.SUCCESS:
                if (mapView != null) {
                    Toast.makeText(getActivity(), "Loading map", Toast.LENGTH_SHORT).show();
                    // The map reaches onMapReady later; if mapView is null, no map is requested.
                    mapView.getMapAsync(this);
                }
                break;
            // Every result other than SUCCESS only shows a toast, and the screen stays without a
            // map.
            case ConnectionResult.SERVICE_MISSING:
                Toast.makeText(getActivity(), "Service Missing", Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                Toast.makeText(getActivity(), "Update Required", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(getActivity(), "Service Missing", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the tap, so the map's default handling does not run. The info
        // window is opened here, and without a camera move no reload is scheduled.
        marker.showInfoWindow();
        return true;
    }

    private void loadMeasures() {
        if (map != null) {
            final LatLngBounds curScreen = map.getProjection().getVisibleRegion().latLngBounds;
            // Center is the midpoint of the visible bounds; for example, southwest latitude 45.0
            // and northeast 45.2 give 45.1.
            final double centerLat = curScreen.southwest.latitude + ((curScreen.northeast.latitude - curScreen.southwest.latitude) / 2);
            final double centerLon = curScreen.southwest.longitude + ((curScreen.northeast.longitude - curScreen.southwest.longitude) / 2);

            final Functional restService = Functional.Instance(getActivity());
            if (progress != null)
                progress.setVisibility(View.VISIBLE);

            // cancel existing request
            if (measureRequest != null) {
                // Only the newest viewport's request is kept; its listeners will not report the
                // cancelled one.
                measureRequest.cancel();
                measureRequest = null;
            }

            // The request is built inside the runnable handed to the REST service, so
            // measureRequest is set only when the service runs it.
            restService.executeRestOperation(new Runnable() {
                @Override
                public void run() {

                    Date dt = new java.util.Date();
                    SmartDebugUtils.printMessage(getActivity(), "NEAREST WIFI START REQUEST: " + dt.toString());
                    measureRequest = restService.retrieveNearestWifiInfo(centerLat, centerLon,
                            curScreen.southwest.latitude, curScreen.southwest.longitude, curScreen.northeast.latitude, curScreen.northeast.longitude,
                            responseListener, getMeasuresErrorListener);
                }
            });

        }
    }

    /**
     * Offers two exits: cancel dismisses the dialog and goes back, and retry calls loadMeasures
     * again with the current viewport. Nothing is shown once the fragment has no activity.
     */
    private void signalError() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error_googlemap_view_loadMeasures_Title));
            builder.setMessage(getString(R.string.error_googlemap_view_loadMeasures));
            builder.setNegativeButton(getString(R.string.error_googlemap_view_loadMeasures_btnCancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getActivity().onBackPressed();
                }
            });
            builder.setPositiveButton(getString(R.string.error_googlemap_view_loadMeasures_btnRetry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    loadMeasures();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private final Response.ErrorListener getMeasuresErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError e) {
            // Cleared before the dialog so a retry starts without a stale request to cancel.
            measureRequest = null;
            signalError();
            if (progress != null)
                progress.setVisibility(View.INVISIBLE);

        }
    };

    /**
     * The network provider is tried first; GPS is used only if the network had no last known fix.
     * Each enabled provider used registers this fragment for updates (2000 ms, 1 m), which
     * onLocationChanged ignores, until onDestroyView. Returns null without permission, with no
     * provider enabled, or on any exception.
     */
    private Location getLocation() {
        try {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

// getting GPS status
            boolean isGPSEnabled = false;

// getting network status
            boolean isNetworkEnabled = false;
            Location location = null;
            if (locationManager != null) {
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // Needs fine location permission and at least one enabled provider; otherwise
                // location stays null.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && (isGPSEnabled || isNetworkEnabled)) {
                    if (isNetworkEnabled) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                2000,
                                1, this);
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    if (isGPSEnabled) {
                        // GPS is consulted only when the network provider gave no location.
                        if (location == null) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    2000,
                                    1, this);
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                }

            }

            return location;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        // The updates getLocation asked for end with this view; the next view asks again.
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroyView();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        try {
            // Asks for up to five matches but uses only the first; with no match the camera stays
            // put.
            List<Address> addresses = geocoder.getFromLocationName(query, 5);
            if (addresses.size() > 0 && map != null) {
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude()), 15);
                map.animateCamera(center);
            }
        } catch (IOException e) {
            // A geocoder I/O failure is printed and the search is ignored.
            e.printStackTrace();
        }
        // Returning true marks the submit as handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Typing is not handled; returning false leaves the default behaviour.
        return false;
    }
}
