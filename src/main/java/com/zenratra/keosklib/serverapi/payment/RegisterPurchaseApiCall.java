/*
 * Sends a POST with the purchase details to the purchases endpoint and turns the answer's status
 * into one listener callback. The constructor fills the base class's parameter map through
 * putParameter, which URL-encodes each value and skips nulls. The base class then sends the
 * request, and because shouldDownloadData is true, the body and status arrive in
 * onResponseReceived.
 */
package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Registers a store receipt with the server, so that the server grants the bought issue or
 * subscription to this device's session. 201 reaches the listener as finished; any other status
 * (402 = receipt refused) as aborted with the error text.
 */
public class RegisterPurchaseApiCall extends AbstractGenericAPICall<Void> {

    /**
     * Only this status counts as success; even a 200 goes to onCallAborted.
     */
    private static final int CREATED = 201;

    public RegisterPurchaseApiCall(Context context, String store, String productID, String magazineID, String transactionID, String receipt, String signature) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/purchases");
        setPutParamDataType(PutParamDataType.POST);

        putParameter("store", store);
        putParameter("product_id", productID);
        putParameter("magazine_id", magazineID);
        putParameter("transaction_id", transactionID);
        putParameter("receipt", receipt);
        putParameter("signature", signature);
    }

    // the base class sends the values as they are, so they are encoded here; null values are left out
    private void putParameter(String name, String value) {
        if (value != null) {
            try {
                getPutParameters().put(name, URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String result, int statusCode) {
        // Without a listener the answer is dropped, although the purchase has already been sent.
        if (getGenericListener() == null) {
            return;
        }
        if (statusCode == CREATED) {
            getGenericListener().onCallFinished(getUrlString(), null, statusCode);
        } else {
            // Falls back to the bare status, such as "status 402", when parseErrorJson gives no
            // text for the body.
            String error = Util.parseErrorJson(result);
            // The false tells the listener that the call was not cancelled.
            getGenericListener().onCallAborted(getUrlString(), false, statusCode, error != null ? error : "status " + statusCode);
        }
    }
}
