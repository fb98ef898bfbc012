// Stand-in for Play services' Api token (not served by any registry here).
package com.google.android.gms.common.api;

public class Api {
}
