/*
 * Callbacks for a promo code activation: exactly one of the four outcome methods is called per
 * received answer, and the inherited generic methods carry aborts and requests to send the call
 * again.
 */
package com.zenratra.keosklib.serverapi.promo;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

/**
 * Outcomes of a promo code activation ({@link PromoCodeActivationApiCall}). The messages are the
 * "error" texts of the server's answers.
 */
public interface PromoCodeResponseListener extends AbstractGenericAPICall.GenericApiCallListener<Void> {

    void onSuccess();

    void onTryAgainLater(String errorMessage);

    void onCodeInvalidForMagazine(String errorMessage);

    void onMaxReadersReached(String errorMessage);
}
