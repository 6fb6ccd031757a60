// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common), not served by any registry.
// The stand-in services in stubs/ are always present, so the check answers ConnectionResult.SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
