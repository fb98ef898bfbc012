/*
 * Shows a map with driver markers and turns each camera move into the order's address. A
 * transparent TouchableWrapper laid over the map reports each finger down and up to mListener,
 * then passes the touch on. Once the map is ready, the first location fix centres the camera at
 * DEFAULT_ZOOM. Every camera change queues a reverse geocoder lookup on one background thread; a
 * found address replaces the order's chosen address, the centre becomes the order's GPS point, and
 * addressChangeListener is notified on the UI thread. setDrivers and updateMap redraw the driver
 * markers once map is set.
 */
package com.galdara.taxi.fragments;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.R;
import com.galdara.taxi.models.DriverInfo;
import com.galdara.taxi.models.UserInfo;
import com.galdara.taxi.common.location.LocationProvider;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback,
        GoogleMap.OnMyLocationChangeListener, GoogleMap.OnCameraChangeListener {

    /**
     * Zoom used only for the first location fix; goToMyLocation keeps whatever zoom the map has.
     */
    private static final float DEFAULT_ZOOM = 17;
    UserInfo mUserInfo;
    public boolean isFirstTime = true;
    /**
     * Stays true until the first location fix; after that, location updates no longer move the
     * camera.
     */
    public boolean isFirstLocationFix = true;
    BaseActivity mainActivity;
    GoogleMap map;
    /**
     * A single background thread runs geocoder lookups one at a time, in the order of camera
     * changes; it is shut down with the fragment.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    public AddressChangeListener addressChangeListener;
    public CameraPosition cameraPosition;
    /**
     * Starts empty so that updateMap can loop safely before setDrivers is first called.
     */
    private DriverInfo[] drivers = new DriverInfo[0];
    private MarkerOptions mDriverMarker;
    private MarkerOptions mMyMarker;
    /**
     * Called by TouchableWrapper without a null check, so setListener must be called before the
     * first touch reaches the map.
     */
    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lays a full-size transparent wrapper over the map view so that every touch passes
        // through it first.
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup) layout).addView(frameLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map arrives later, in onMapReady; until then map is null, and updateMap and
        // setMyPosition return at once.
        getMapAsync(this);
        mUserInfo = UserInfo.getInstance(getActivity());
        // Kept so that geocoder tasks can reach the UI thread even after the fragment has been
        // detached.
        mainActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setMyLocationEnabled(true);
        // The built-in button is hidden; goToMyLocation gives a similar camera move.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setOnMyLocationChangeListener(this);
        googleMap.setOnCameraChangeListener(this);
        map = googleMap;
    }

    @Override
    public void onMyLocationChange(Location loc) {
        // Only the first fix moves the camera, animated to DEFAULT_ZOOM, and the location layer is
        // then turned off.
        if (isFirstLocationFix) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(loc.getLatitude(), loc.getLongitude()), DEFAULT_ZOOM));
            isFirstLocationFix = false;
            map.setMyLocationEnabled(false);
        }
    }

    /**
     * Replaces the whole set of drivers; updateMap then clears the map and draws one marker per
     * driver.
     */
    public void setDrivers(DriverInfo[] driversForMapDisplay) {
        drivers = driversForMapDisplay;
        updateMap();
    }

    @Override
    public void onCameraChange(final CameraPosition newPosition) {
        if (isFirstTime) {
            isFirstTime = false;
        }
        cameraPosition = newPosition;
        // Each change queues its own lookup. The single thread runs them in order, so after
        // several quick moves the order ends up with the result for the last position.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new ArrayList<>();
                    // When the fragment is detached the list stays empty, so the failure callback
                    // runs instead.
                    if (getActivity() != null) {
                        // The Locale constructor lowercases "RU" to the language code "ru". Up to
                        // 100 results are asked for, but only the first is used.
                        Geocoder geocoder = new Geocoder(mainActivity, new Locale("RU"));
                        addresses = geocoder.getFromLocation(
                                newPosition.target.latitude, newPosition.target.longitude, 100
                        );
                    }
                    if (addresses != null && addresses.size() > 0) {
                        // Runs on the executor thread. The order's chosen list is emptied so that
                        // it holds just this address, with the first two address lines taken as
                        // street and town.
                        final com.galdara.taxi.models.Address orderAddress = new com.galdara.taxi.models.Address();
                        orderAddress.setStreet(addresses.get(0).getAddressLine(0));
                        orderAddress.setTown(addresses.get(0).getAddressLine(1));

                        // calculate address by map
                        mUserInfo.getOrder().getChosenAddressList().clear();
                        mUserInfo.getOrder().getChosenAddressList().add(orderAddress);
                        mUserInfo.getOrder().getOrderInfo().GPSlat = newPosition.target.latitude;
                        mUserInfo.getOrder().getOrderInfo().GPSlon = newPosition.target.longitude;
                        mUserInfo.addAddressToOrderInfo();
                        if (addressChangeListener != null) {
                            // The fragment can be detached during the lookup, and getActivity()
                            // null then, so the listener is called on the UI thread of the activity
                            // kept from onViewCreated.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addressChangeListener.onAddressChanged();
                                }
                            });
                        }
                    } else if (addressChangeListener != null) {
                        // Both a detached fragment and an empty geocoder result end here.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addressChangeListener.onAddressLoadFailure();
                            }
                        });
                    }
                } catch (IOException e) {
                    // The geocoder throws IOException when it cannot get a result from its
                    // service; the listener hears the same failure as for an empty result.
                    e.printStackTrace();
                    if (addressChangeListener != null) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addressChangeListener.onAddressLoadFailure();
                            }
                        });
                    }
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown refuses new lookups but lets queued ones finish, which is why they reach the UI
        // through mainActivity rather than getActivity.
        executor.shutdown();
    }

    /**
     * Waits for the map if needed, then moves the camera without animation and without changing
     * the zoom. The move fires onCameraChange, so the address is looked up again. Nothing happens
     * when no location is known.
     */
    public void goToMyLocation() {
        getMapAsync(new OnMapReadyCallback(){
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Location loc = LocationProvider.getCurrentLocation();
                if (loc == null) {
                    return;
                }
                LatLng myLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
            }
        });
    }

    /**
     * map.clear removes every marker before the drivers are drawn again, so each call shows
     * exactly the current array.
     */
    public void updateMap() {
        if (map == null) {
            return;
        }
        // clear
        map.clear();

        for (DriverInfo driver : drivers) {
            final BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.car_black);
            final LatLng driverLatLng = new LatLng(driver.GPSLat, driver.GPSLon);
            map.addMarker(new MarkerOptions()
                    .position(driverLatLng)
                    .icon(icon));
        }
    }

    /**
     * Only sets the position on a MarkerOptions kept in mMyMarker, which is created on first use.
     */
    public void setMyPosition() {
        if (map == null) return;

        Location loc = LocationProvider.getCurrentLocation();
        if (loc != null) {
            final LatLng myPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
            if (mMyMarker == null) {
                mMyMarker = new MarkerOptions();
            }
            mMyMarker.position(myPosition);
        }
    }

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    /**
     * Called on the UI thread after a lookup. onAddressChanged comes once the order has been
     * updated; onAddressLoadFailure comes on an empty result, a detached fragment or an
     * IOException.
     */
    public interface AddressChangeListener {
        void onAddressChanged();
        void onAddressLoadFailure();
    }

    public interface OnTouchListener {
        void onTouch();
    }

    /**
     * Reports only ACTION_DOWN and ACTION_UP, not moves, and always passes the event on so the map
     * still pans and zooms.
     */
    public class TouchableWrapper extends FrameLayout {
        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouch();
                    break;

                case MotionEvent.ACTION_UP:
                    mListener.onTouch();
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
