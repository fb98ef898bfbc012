// Stand-in for Google Maps (Play services, not served by any registry here; a renderer is not
// rebuilt): it keeps what the app sets and answers from it.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** The map's view is a plain placeholder of one colour; the map itself is a {@link GoogleMap}. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(getActivity());
        FrameLayout placeholder = new FrameLayout(getActivity());
        placeholder.setBackgroundColor(Color.rgb(0xD8, 0xE8, 0xC8));
        return placeholder;
    }

    /** The map goes with its view: its location layer stops. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.setMyLocationEnabled(false);
    }

    /** Null until the fragment's view is created. */
    public GoogleMap getMap() {
        return map;
    }

    /** The callback runs on the main thread once the map exists. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Dropped when no view exists yet; Maps waits and calls back later.
                if (map != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
