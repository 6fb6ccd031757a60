// Stand-in for Fabric (io.fabric.sdk.android), not served by any registry.
// with() keeps the application context and the kits it is handed in the process-wide instance;
// nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric sInstance;

    private final Context mContext;
    private final List<Kit> mKits;

    private Fabric(Context context, List<Kit> kits) {
        mContext = context;
        mKits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sInstance = new Fabric(appContext, new ArrayList<Kit>(Arrays.asList(kits)));
        }
        return sInstance;
    }
}
