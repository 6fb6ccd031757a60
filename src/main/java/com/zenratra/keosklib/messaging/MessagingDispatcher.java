/*
 * Static helpers that hide which push service is used. Registration picks a handler by the
 * configured device market, the push config calls go straight to PushConfigApiCall on the thread
 * pool, and postNotification turns a received message into one system notification. Nothing is
 * kept between calls. Every notification uses the same id and channel, so a new message replaces
 * the one still shown.
 */
package com.zenratra.keosklib.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.messaging.amazon.AmazonMessagingHandler;
import com.zenratra.keosklib.messaging.google.GoogleMessagingHandler;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.messaging.PushConfigApiCall;
import com.zenratra.keosklib.util.AppConfig;

import java.util.List;

/**
 * Entry points for push messaging: registration with the messaging service of the device's
 * market (Amazon Device Messaging on Amazon devices, Google Cloud Messaging otherwise), the push
 * settings on the server, and the notification of a received message.
 */
public class MessagingDispatcher {

    /**
     * Channel id for Android 8 and later; the user sees the channel under the localized string
     * pay_notification_channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "keosk_push";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Registers the app for push messages; the handler sends the registration id to the server.
     *
     * @param projectNumber the project number (sender id) the server gave
     */
    public static void startRegisterToCloudMessaging(Context context, String projectNumber) {
        // The switch of GoogleMessagingHandler gates registration for both services, Amazon
        // included.
        if (!GoogleMessagingHandler.NOTIFICATION_ENABLED) {
            return;
        }
        AbstractMessagingHandler messagingHandler;
        if (AppConfig.getInstance().getDeviceMarketType() == AppConfig.DeviceMarketType.AMAZON) {
            messagingHandler = new AmazonMessagingHandler(context);
        } else {
            messagingHandler = new GoogleMessagingHandler(context);
        }
        messagingHandler.registerAppToCloudMessaging(projectNumber);
    }

    /**
     * Shows a notification of a push message. Touching it starts the app; with a magazine it opens
     * that magazine (as a deeplink with mag_ext_id and page).
     *
     * @param message the text
     * @param title the title, the app's name if empty
     * @param magazineExternalId the magazine to open, may be empty
     * @param page the page of the magazine to open
     */
    public static void postNotification(Context context, String message, String title, String magazineExternalId, int page) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (title == null || title.length() == 0) {
            // Falls back to the app's label, the name the launcher shows.
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        Intent openIntent = new Intent(context, CoverManagerStartup.class);
        // NEW_TASK is needed to start an activity from a context that may not be one; CLEAR_TOP
        // brings an existing CoverManagerStartup forward and drops the activities above it.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (magazineExternalId != null && magazineExternalId.length() > 0) {
            // For external id M and page 3 the data has the app's package name as scheme, push as
            // host and the query mag_ext_id=M&page=3; without an id the intent only starts the
            // app.
            openIntent.setData(new Uri.Builder().scheme(context.getPackageName()).authority("push")
                    .appendQueryParameter("mag_ext_id", magazineExternalId)
                    .appendQueryParameter("page", String.valueOf(page)).build());
        }
        // Request code 0 and FLAG_UPDATE_CURRENT make every notification reuse one PendingIntent,
        // whose data is replaced by that of the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An icon of 0 means the app declares none, so a system chat icon is used instead.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.pay_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            // Called on every notification; for an existing channel this changes none of the
            // settings the user made.
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Gets the push settings of the server; the listener gets them.
     */
    public static void getPushConfig(Context context, AbstractGenericAPICall.GenericApiCallListener<List<PushConfigApiCall.PushConfigResponse>> listener) {
        PushConfigApiCall pushConfigApiCall = new PushConfigApiCall(context);
        // The response arrives through the listener; this method returns before the call ends.
        pushConfigApiCall.setListener(listener);
        pushConfigApiCall.executeOnThreadPool();
    }

    /**
     * Uploads the push settings to the server.
     */
    public static void setPushConfig(Context context, List<PushConfigApiCall.PushConfigSetting> settings) {
        // No listener is set, so success or failure is not reported to the caller.
        new PushConfigApiCall(context, settings).executeOnThreadPool();
    }
}
