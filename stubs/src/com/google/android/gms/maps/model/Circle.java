// Stand-in for Google Maps (Play services, not served by any registry here; a renderer is not
// rebuilt): it keeps what the app sets and answers from it.
package com.google.android.gms.maps.model;

public final class Circle {
}
