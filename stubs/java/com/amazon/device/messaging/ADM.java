// Stand-in for Amazon Device Messaging's ADM (com.amazon.device.messaging), not served by any registry.
// ADM exists only on Amazon devices: isSupported() answers true only when Build.MANUFACTURER is
// "Amazon". There is no Amazon server to reach, so startRegister() derives a registration id locally
// (from the package name, prefixed "local-adm-"), keeps it in the app's private preferences, hands it
// to the app's ADM message handler service as a REGISTRATION intent, and getRegistrationId() reads
// it back ("" before registering or when unsupported).
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class ADM {

    private static final String PREFS_NAME = "com.amazon.device.messaging.stub";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context mContext;

    public ADM(Context context) {
        mContext = context;
    }

    public boolean isSupported() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void startRegister() {
        if (!isSupported()) {
            throw new UnsupportedOperationException("ADM is not supported on this device");
        }
        String id;
        try {
            // The id depends on nothing device-specific, so every device running the app gets the
            // same one, where Amazon's servers give each app instance its own.
            id = "local-adm-" + UUID.nameUUIDFromBytes(mContext.getPackageName().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        getPreferences().edit().putString(KEY_REGISTRATION_ID, id).commit();
        mContext.startService(new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION).setPackage(mContext.getPackageName())
                .putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, id));
    }

    public String getRegistrationId() {
        if (!isSupported()) {
            return "";
        }
        return getPreferences().getString(KEY_REGISTRATION_ID, "");
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
