/*
 * Tracks the device location from two sources: a Google Play services client for the fused
 * last-known location, and LocationManager updates from the network and GPS providers. init must
 * run before getInstance, which otherwise throws. Each LocationManager update is cached in the
 * stored instance and passed to the registered listener. getLastLocation and the static
 * getCurrentLocation read that cache, with getLastLocation refreshing it from the fused API once
 * the client is connected.
 */
package com.galdara.taxi.common.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Провайдер локации.
 */
public class LocationProvider
        implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
      /**
       * Most recent location, written by onLocationChanged and overwritten by getLastLocation once
       * the client is connected; null until either supplies one.
       */
      private Location m_currentLocation;
    private OnLocationObtainedListener m_onLocationObtainedListener;
    /**
     * Only one listener is held; each call replaces it, and null stops notifications.
     */
    public void setonLocationObtainedListener(OnLocationObtainedListener onLocationObtainedListener) {
        m_onLocationObtainedListener = onLocationObtainedListener; }

    private GoogleApiClient m_GoogleApiClient;
    private static final String TAG = LocationProvider.class.getSimpleName();
    private static LocationProvider m_instance;

    private LocationProvider(Context context ) {
        m_GoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        m_GoogleApiClient.connect();
        // requestLocationUpdates with a listener delivers on the calling thread's Looper, so init
        // has to run on a thread that has one, such as the main thread.
        LocationManager locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        // Each provider is used only if the device lists it; updates come at most every 10 s (10 *
        // 1000 ms) and after a move of at least 200 m.
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000, 200, this);
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 1000, 200, this);
    }

    public static LocationProvider getInstance() {
        if (m_instance == null){
            throw new RuntimeException("Call init first");        }
            return m_instance;
    }
      /**
     * Инициализация позиции пользователя.
     */
    public static void init(Context context ) {
        // Every call builds a new client and new update registrations and replaces the stored
        // instance.
        m_instance = new LocationProvider(context);
    }

    /**
     * Возвращает последнюю сохраненную пользовательскую локацию.
     * Если не удастся ее получить, возвращается null.
     */
    public Location getLastLocation() {
        // The fused result overwrites the cached location, including with null when no fix is
        // known. Before the client has connected the fused API can't be asked, and the cached
        // location is returned as it is.
        if (m_GoogleApiClient.isConnected())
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
     * Prefers the cached location and asks getLastLocation only when none is cached yet.
     */
    public static Location getCurrentLocation() {
        if (m_instance.m_currentLocation == null)
            return m_instance.getLastLocation();
        else
            return m_instance.m_currentLocation;
    }

    public interface OnLocationObtainedListener{
        void onLocationObtained(Location location);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Writes the stored instance's field, not this object's, then notifies this object's
        // listener with it.
        m_instance.m_currentLocation = location;
        if (m_onLocationObtainedListener != null)
            m_onLocationObtainedListener.onLocationObtained(m_instance.m_currentLocation);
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
}
