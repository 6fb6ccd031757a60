// Stand-in for Fabric (io.fabric.sdk.android), not served by any registry.
// with() hands back the process-wide instance; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric sInstance;

    private Fabric() {
    }

    /**
     * The kits are never started, whereas the real Fabric.with initializes each kit it is given.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }
}
