// Stand-in for Play services' ConnectionResult (not served by any registry here).
package com.google.android.gms.common;

public class ConnectionResult {
}
