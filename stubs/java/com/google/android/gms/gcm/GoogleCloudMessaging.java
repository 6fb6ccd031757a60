// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), not served by any registry.
// The device cannot reach Google, so register() does not ask a server: it derives a registration
// id locally from the package name and the sender ids (the same app and senders give the same id),
// prefixed "local-gcm-" so it cannot be mistaken for a real GCM token. No messages arrive.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder source = new StringBuilder(mContext.getPackageName());
        for (String senderId : senderIds) {
            source.append('/').append(senderId);
        }
        // Nothing device-specific goes into the id, so every device with the app and these senders
        // gets the same one, where GCM gives each app instance its own.
        return "local-gcm-" + UUID.nameUUIDFromBytes(source.toString().getBytes("UTF-8"));
    }
}
