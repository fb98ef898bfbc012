// Stand-in for Google Maps' (Play services) map-ready callback, which SupportMapFragment calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
