/*
 * Forwards launch-time purchase synchronization to PaymentDispatcher, always passing the
 * application context rather than the caller's own context.
 */
package com.zenratra.keosklib.payment;

import android.content.Context;

/**
 * Synchronizes the purchases at the app's launch. The launching activity finishes right after,
 * so the request is sent with the application context.
 */
public class LaunchPurchaseSynchronizer {

    public static void synchronizePurchases(Context context) {
        PaymentDispatcher.synchronizePurchases(context.getApplicationContext());
    }
}
