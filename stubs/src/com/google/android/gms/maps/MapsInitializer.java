// Stand-in for Google Maps' (Play services) initializer: there is nothing to load here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Nothing to load here; 0 is success. */
    public static int initialize(Context context) {
        return 0;
    }
}
