/*
 * Supplies the device location from two sources: a Google Play services client, which is connected
 * at construction and queried for the fused last-known location, and platform LocationManager
 * updates from the network and GPS providers. init creates the single shared instance, and
 * getInstance throws until init has run. Each platform update is stored as the current location
 * and passed to the registered listener. getCurrentLocation returns that stored fix, or the fused
 * last location if no update has arrived yet.
 */
package com.galdara.taxi.network;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener  {
    private static final String TAG = LocationProvider.class.getSimpleName();
    private GoogleApiClient m_GoogleApiClient;
    /**
     * The single shared instance; each call to init replaces it.
     */
    private static LocationProvider m_instance;
    private OnLocationObtainedListener m_onLocationObtainedListener;
    /**
     * The latest known fix, written by onLocationChanged and getLastLocation and read by
     * getCurrentLocation.
     */
    private Location m_currentLocation;

    /**
     * Only one listener is kept, so setting a new one replaces the old one; null stops forwarding.
     */
    public void setonLocationObtainedListener (OnLocationObtainedListener listener) {
        m_onLocationObtainedListener = listener;
    }

    private LocationProvider(Context context)
    {
        m_GoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // The connection completes asynchronously and is reported through onConnected or
        // onConnectionFailed.
        m_GoogleApiClient.connect();

        LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Each provider is registered only if the device lists it, with updates at most every
        // 10000 ms and after 200 m of movement. Both providers report to the same
        // onLocationChanged, so the latest fix from either one wins.
        if (locManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 200, this);
        if (locManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 200, this);
    }

    public static LocationProvider getInstance()
    {
        // Precondition: init must have been called first.
        if (m_instance == null)
            throw new RuntimeException("Call init first");
        return m_instance;
    }

    public static void init(Context context) {
        // Each call creates a new instance with its own client and update registrations.
        m_instance = new LocationProvider(context);
    }

    public Location getLastLocation() {
        // Overwrites the cached fix with the fused result, which can be null when no fix is known.
        m_currentLocation = LocationServices.FusedLocationApi.getLastLocation(m_GoogleApiClient);
        return m_currentLocation;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "GoogleApiClient onConnected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "GoogleApiClient onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "GoogleApiClient onConnectionFailed");
    }

    /**
     * Example: with no platform update yet, m_currentLocation is null, so the fused location is
     * queried; after the first onLocationChanged, the stored fix is returned without a query.
     */
    public static Location getCurrentLocation() {
        return m_instance.m_currentLocation == null ?
                m_instance.getLastLocation() : m_instance.m_currentLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored on the shared instance, so getCurrentLocation sees it.
        m_instance.m_currentLocation = location;
        if (m_onLocationObtainedListener != null) {
            m_onLocationObtainedListener.onLocationObtained(m_instance.m_currentLocation);
        }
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

    /**
     * Receives each platform fix as it arrives.
     */
    public interface OnLocationObtainedListener {
        public void onLocationObtained(Location location);
    }
}
