// Stand-in for Google Maps (Play services, not served by any registry here; a renderer is not
// rebuilt): it keeps what the app sets and answers from it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /** Centres the bounds; the zoom is the largest of whole Web Mercator levels that fits them. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // Latitude spans count like longitude here, without the real map's Mercator stretch.
        double spanDegrees = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        double pixels = Math.max(1, Math.min(width, height) - 2 * padding);
        float zoom = 21;
        while (zoom > 0 && spanDegrees * 256 * Math.pow(2, zoom) / 360 > pixels) {
            zoom--;
        }
        return new CameraUpdate(bounds.getCenter(), zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
