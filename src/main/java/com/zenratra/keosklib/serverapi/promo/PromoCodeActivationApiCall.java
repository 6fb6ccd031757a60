/*
 * Sends a PUT with the URL-encoded promo code, and the optional second field, to the magazine's
 * promo code endpoint, then maps the answer's status to one method of a PromoCodeResponseListener.
 * setPromoCodeResponseListener registers that one listener twice: as the typed target for outcomes
 * and as the base class's generic listener for aborts and resend requests. Answers come in through
 * the onPrintAboConnApiCallResponseReceived override. It parses the error text once and passes it
 * to whichever failure method the status selects.
 */
package com.zenratra.keosklib.serverapi.promo;

import android.content.Context;

import com.zenratra.keosklib.serverapi.pak.AbstractGenericPrintAboConnApiCall;
import com.zenratra.keosklib.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * API-call to activate a promo code for a magazine. Like the print subscription calls it
 * re-authenticates on 403 and then asks the listener to send it again.
 *
 * The answer goes to one method of the {@link PromoCodeResponseListener}: 200 onSuccess,
 * 404 onCodeInvalidForMagazine, 409 onMaxReadersReached, any other status onTryAgainLater.
 */
public class PromoCodeActivationApiCall extends AbstractGenericPrintAboConnApiCall<Void> {

    private static final int SUCCESS = 200;
    private static final int CODE_INVALID_FOR_MAGAZINE = 404;
    private static final int MAX_READERS_REACHED = 409;

    private PromoCodeResponseListener mPromoCodeResponseListener;

    /**
     * @param magazineExternalId the external id of the magazine
     * @param promoCode the promo code
     * @param optionalParameter the second field of the promo dialog, null if the offer has none
     */
    public PromoCodeActivationApiCall(Context context, String magazineExternalId, String promoCode, String optionalParameter) {
        super(context);
        String encodedPromoCode = "";
        String encodedOptionalParameter = "";
        try {
            encodedPromoCode = URLEncoder.encode(promoCode, "UTF-8");
            // The second field is encoded only when given, and below it is put only when given, so
            // a null leaves code_param out of the request entirely rather than sending it empty.
            if (optionalParameter != null) {
                encodedOptionalParameter = URLEncoder.encode(optionalParameter, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/promo/magazines/" + magazineExternalId + "/code");
        setRequestMethod("PUT");

        getPutParameters().put("code", encodedPromoCode);
        if (optionalParameter != null) {
            getPutParameters().put("code_param", encodedOptionalParameter);
        }
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    /**
     * Sets the listener for the outcomes; it also gets the generic callbacks (aborted, send again).
     */
    public void setPromoCodeResponseListener(PromoCodeResponseListener listener) {
        // Both assignments are needed: the typed field receives the four outcomes, while
        // setListener routes the generic callbacks; setting only one loses the other half.
        mPromoCodeResponseListener = listener;
        setListener(listener);
    }

    @Override
    protected void onPrintAboConnApiCallResponseReceived(String result, int statusCode) {
        // With no listener the answer is ignored, so the listener has to be set before the call
        // runs.
        if (mPromoCodeResponseListener == null) {
            return;
        }
        // Parsed for every status, including 200, although onSuccess takes no text. Example: a 409
        // reaches onMaxReadersReached and a 500 reaches onTryAgainLater, each with the text
        // exactly as parseErrorJson returns it and without the status fallback
        // RegisterPurchaseApiCall adds.
        String errorText = Util.parseErrorJson(result);
        if (statusCode == SUCCESS) {
            mPromoCodeResponseListener.onSuccess();
        } else if (statusCode == CODE_INVALID_FOR_MAGAZINE) {
            mPromoCodeResponseListener.onCodeInvalidForMagazine(errorText);
        } else if (statusCode == MAX_READERS_REACHED) {
            mPromoCodeResponseListener.onMaxReadersReached(errorText);
        } else {
            mPromoCodeResponseListener.onTryAgainLater(errorText);
        }
    }
}
