/*
 * Map fragment that centres the camera on a chosen or fallback position and reports each later
 * camera target to a registered listener. onViewCreated wires this fragment as the camera
 * listener, setLatLng moves the camera, and onCameraChange forwards the new latitude and
 * longitude. Detaching clears the location listener on the shared LocationProvider.
 */
package com.galdara.taxi.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.galdara.taxi.common.location.LocationProvider;
import com.galdara.taxi.models.UserInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class AddressMapFragment extends SupportMapFragment implements GoogleMap.OnCameraChangeListener {

    private static final String TAG = AddressMapFragment.class.getSimpleName();
    private EditRouteMapFragment.OnMapPositionChangedListener m_onMapPositionChangedListener;
    private GoogleMap m_map;
    private boolean m_isFirstTime = true;
    private static final float DEFAULT_ZOOM = 13f;

    public AddressMapFragment() {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        // getMap returns null when the map is not yet available; then no camera listener is set.
        m_map = getMap();

        if (this.m_map != null) {
            // Initialises the maps library so CameraUpdateFactory can be used in setLatLng.
            MapsInitializer.initialize(this.getActivity());
            this.m_map.setOnCameraChangeListener(this);
            this.m_map.getUiSettings().setCompassEnabled(false);

            // show the my-location layer
            m_map.setMyLocationEnabled(true);
        }
    }

    public void setOnPositionChangedListener(EditRouteMapFragment.OnMapPositionChangedListener onMapPositionChangedListener) {
        this.m_onMapPositionChangedListener = onMapPositionChangedListener;
    }

    /**
     * A null position falls back first to the last known device location, then to the centre of
     * the user's region.
     */
    public void setLatLng(LatLng latLng) {
        if (latLng == null) {
            Location location = LocationProvider.getCurrentLocation();
            if (location != null) {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
            } else {
                UserInfo userInfo = UserInfo.getInstance(getActivity());
                latLng = new LatLng(userInfo.getRegion().Latitude, userInfo.getRegion().Longitude);
            }
        }

        // Zoom 13 shows roughly a city district; the animation later triggers onCameraChange.
        m_map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The first camera change, from the map's initial placement, is swallowed so the listener
        // only hears later moves.
        if (m_isFirstTime) {
            m_isFirstTime = false;
        } else {
            if (m_onMapPositionChangedListener != null) {
                m_onMapPositionChangedListener.onMapPositionChanged(
                        cameraPosition.target.latitude,
                        cameraPosition.target.longitude
                );
            }
        }
    }

    private void updateMap() {
        this.m_map.clear();
    }

    @Override
    public void onDetach() {
        // LocationProvider is a shared instance, so its listener is cleared here.
        super.onDetach();

        // clear location update listener
        LocationProvider.getInstance().setonLocationObtainedListener(null);
    }

}
