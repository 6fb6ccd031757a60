// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), not served by any registry.
// Only the status code the keosklib code compares with.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
