/*
 * Registers the device with Amazon Device Messaging (ADM) and passes the registration id to the
 * inherited sendRegistrationIdToBackend. registerAppToCloudMessaging either resends the id ADM
 * already holds or starts a registration whose id later arrives in ADMMessageHandler.onRegistered.
 * onRegistered builds a new handler on the service context to send that id. Incoming messages go
 * to MessagingDispatcher as the string form of their extras. Where ADM is unsupported,
 * registration does nothing and the id stays empty.
 */
package com.zenratra.keosklib.messaging.amazon;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.zenratra.keosklib.messaging.AbstractMessagingHandler;
import com.zenratra.keosklib.messaging.MessagingDispatcher;
import com.zenratra.keosklib.util.Log;

public class AmazonMessagingHandler extends AbstractMessagingHandler {

    private static final String LOG_TAG = AmazonMessagingHandler.class.getSimpleName();

    private final ADM mAmazonDeviceMessaging;

    public AmazonMessagingHandler(Context c) {
        super(c);
        // Uses the context set by super(c), so this must come after the super call.
        mAmazonDeviceMessaging = new ADM(mContext);
    }

    @Override
    public void registerAppToCloudMessaging(String senderId) {
        // senderId is not used on this path.
        if (mAmazonDeviceMessaging.isSupported()) {
            String oldRegistrationId = getRegistrationId();
            // An empty id means ADM holds none yet; startRegister does not return the id, which is
            // delivered later to onRegistered.
            if (oldRegistrationId.isEmpty()) {
                mAmazonDeviceMessaging.startRegister();
            } else {
                // A known id is sent again on every call.
                sendRegistrationIdToBackend(getRegistrationId());
            }
        }
    }

    @Override
    public String getRegistrationId() {
        // Starts as "" so callers test with isEmpty, both when ADM is unsupported and when it
        // reports an empty id.
        String registrationId = "";
        if (mAmazonDeviceMessaging.isSupported()) {
            String registrationIdFromKindle = mAmazonDeviceMessaging.getRegistrationId();
            if (!registrationIdFromKindle.isEmpty()) {
                registrationId = registrationIdFromKindle;
            }
        }
        return registrationId;
    }

    public static class ADMMessageHandler extends ADMMessageHandlerBase {
        public ADMMessageHandler() {
            super(ADMMessageHandler.class.getSimpleName());
        }

        @Override
        protected void onMessage(final Intent intent) {
            // Only the extras' string form is passed on; the other three arguments are fixed as
            // "", "" and 0.
            MessagingDispatcher.postNotification(this, intent.getExtras().toString(), "", "", 0);
        }

        @Override
        protected void onRegistered(final String newRegistrationId) {
            Log.i(LOG_TAG, newRegistrationId);
            // The service itself serves as the Context for a fresh handler, since it holds no
            // reference to the one that started registration.
            new AmazonMessagingHandler(this).sendRegistrationIdToBackend(newRegistrationId);
        }

        @Override
        protected void onUnregistered(final String oldRegistrationId) {
        }

        @Override
        protected void onRegistrationError(final String error) {
            // The error text is not logged, only this fixed line.
            Log.i(LOG_TAG, "There was an registration error");
        }
    }
}
