package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.zenratra.keosklib.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API-call to set the PAK for the magazine or a edition auf magazine.
 *
 * Once the code is set, the printedition is available on considered magazine.
 * Use the methods of the listener {@link PrintAboConnectionResponseListener#onSuccess()}
 * or one of the onError-Methods to check the return value.
 *
 */
public class PrintAboConnectionMagazineApiCall extends AbstractGenericPrintAboConnApiCall<Void> {

        /**
         * 204 carries no body, so success needs no parsing; the 461 to 464 codes are server
         * specific statuses.
         */
        public static final int SUCCES = 204; //operation succesful, response has no content
        private static final int OPERATION_FAILED = 461; //e.g. party doesn't exist
        private static final int TRY_AGAIN_LATER = 462; //e.g. service currently not available
        private static final int CODE_INVALID_FOR_MAGAZINE = 463; //the PAK code can not be redeemed for magazine or edition
        private static final int CODE_ALREADY_ASSIGNED=464; //the PAK code is already assigned

    private PrintAboConnectionResponseListener mAboConnectionResponseListener;


    /**
     * Sets the PakCode and optional second parameter.
     *
     * @param extId_mag id of the magazine or the edition (e.g. '46')
     * @param pakCode   the print-abo-code to use. It must be UTF-8
     * @param optionalParameter second parameter (optional), e.g. the expiretDate (10012014)
     * It must enceoded in UTF-8. if  default edition must used be an empty String
     */
    public PrintAboConnectionMagazineApiCall(Context context, String extId_mag, String pakCode, String optionalParameter, boolean confirmReassignemt) {
        super(context);
        // Starts empty so that on an encoding failure an empty code is sent instead of null.
        String enceodedPakCode ="";
        String enceodedOptionalPakCodeParms ="";
        try {
            // URLEncoder.encode throws on a null pakCode, so the code is required; the optional
            // parameter is only encoded when present.
            enceodedPakCode = URLEncoder.encode(pakCode, "UTF-8");
            if (optionalParameter != null) {
                enceodedOptionalPakCodeParms = URLEncoder.encode(optionalParameter, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/extsub/magazines/" + extId_mag + "/code");
        setRequestMethod("PUT");

        getPutParameters().put("code", enceodedPakCode);

        // Without a parameter, code_param is left out instead of sent empty.
        if (optionalParameter != null)
            getPutParameters().put("code_param", enceodedOptionalPakCodeParms);

        // reassign_code is only sent after the user confirms, typically after a 464 that allowed
        // reassignment.
        if (confirmReassignemt)
            getPutParameters().put("reassign_code", "true");

    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }


    public void setPrintAboConnResponseListener( PrintAboConnectionResponseListener listener){
        this.mAboConnectionResponseListener =listener;
    }

    @Override
    protected void onPrintAboConnApiCallResponseReceived(String result, int statusCode){
        // Parsed for every status, so it must tolerate a success body that is empty.
        String errorText=  Util.parseErrorJson(result);
        if(statusCode== SUCCES){
            // The response listener is called without a null check; it must be set before the call
            // runs.
            mAboConnectionResponseListener.onSuccess();
        }
        else if(statusCode==CODE_ALREADY_ASSIGNED){

            String errorDescription = null;
            boolean codeReasigmentAllowed =false;
            // If "error" or "code_reassignment_allowed" is missing, the defaults null and false go
            // to the listener, so reassignment is not offered.
            try {
                JSONObject errorParseObject = new JSONObject(result);
                 errorDescription = errorParseObject.getString("error");
                codeReasigmentAllowed =errorParseObject.getBoolean("code_reassignment_allowed");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mAboConnectionResponseListener.onCodeAlreadyAssigned(errorDescription, codeReasigmentAllowed);
        }
        else if (statusCode== CODE_INVALID_FOR_MAGAZINE){
            mAboConnectionResponseListener.onCodeInvalidForMagazine(errorText);
        }
        else if (statusCode== TRY_AGAIN_LATER){
            mAboConnectionResponseListener.onTryAgainLater(errorText);
        }
        else if (statusCode== OPERATION_FAILED){
            mAboConnectionResponseListener.onOperationFailed(errorText);
        }
        else{
            // Unknown statuses are reported as try-again-later, but only when a response listener
            // is set.
            if(mAboConnectionResponseListener != null){
                mAboConnectionResponseListener.onTryAgainLater(errorText);
            }
        }

    }

}
