package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.zenratra.keosklib.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API-call to set the  PAK of current provider.
 *
 * Once the code is set, the available print-editions are shown
 * on all providers with same ExternalCustomId.
 *
 */
public class PrintAboConnectionProvidersApiCall extends AbstractGenericPrintAboConnApiCall<Void> {

        /**
         * Unlike the magazine call, 404 is handled because the provider id may be unknown.
         */
        private static final int RESOURCE_NOT_FOUND = 404;
        private static final int CODE_ALREADY_ASSIGNED=464;//the PAK code is already assigned
        private static final int CODE_INVALID_FOR_MAGAZINE = 463; //the PAK code can not be redeemed for magazine or edition
        private static final int TRY_AGAIN_LATER = 462; //e.g. service currently not available
        private static final int OPERATION_FAILED = 461; //operation failed
        private static final int SUCCES = 204; //succesful, response has no content
        private PrintAboConnectionResponseListener mAboConnectionResponseListener;

    /**
     * Sets the PakCode and optional second parameter.
     *
     * @param extId_provider id of the party (e.g. '2')
     * @param pakCode the print-abo-code to use. It must be UTF-8
     * @param optionalParameter second parameter (optional), e.g. the expiretDate (10012014)
     * enceoded in UTF-8. if  default edition must be an empty String
     *
     */
    public PrintAboConnectionProvidersApiCall(Context context, String extId_provider, String pakCode, String optionalParameter, boolean confirmReassignemt) {
        super(context);
        // Starts empty so that on an encoding failure an empty code is sent instead of null.
        String enceodedPakCode="";
        String enceodedOptionalPakCodeParms ="";
        try {
            // A null pakCode makes URLEncoder.encode throw, so the code is required.
            enceodedPakCode = URLEncoder.encode(pakCode, "UTF-8");
            if (optionalParameter != null) {
                enceodedOptionalPakCodeParms = URLEncoder.encode(optionalParameter, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/extsub/providers/" + extId_provider + "/code");
        setRequestMethod("PUT");

        getPutParameters().put("code", enceodedPakCode);
        // code_param is only added when a parameter is given; an empty string is still sent.
        if (optionalParameter != null)
            getPutParameters().put("code_param", enceodedOptionalPakCodeParms);
        // Set only after the user agreed to move a code already assigned elsewhere.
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
    protected void onPrintAboConnApiCallResponseReceived(String result, int statusCode) {
        // Parsed before the status is checked, so Util.parseErrorJson sees success and other
        // bodies too.
        String errorText=  Util.parseErrorJson(result);
        if(statusCode== SUCCES){
            // mAboConnectionResponseListener must be set before the response arrives, since there
            // is no null check.
            mAboConnectionResponseListener.onSuccess();
        }
        else if(statusCode==CODE_ALREADY_ASSIGNED){
            String errorDescription = null;
            boolean codeReasigmentAllowed =false;
            // Missing keys leave errorDescription null and reassignment false, which the listener
            // must handle.
            try {
                JSONObject errorParseObject = new JSONObject(result);
                 errorDescription = errorParseObject.getString("error");
                codeReasigmentAllowed =errorParseObject.getBoolean("code_reassignment_allowed");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mAboConnectionResponseListener.onCodeAlreadyAssigned(errorDescription, codeReasigmentAllowed);
        }
        else if (statusCode== RESOURCE_NOT_FOUND){
            mAboConnectionResponseListener.onResourceNotFound(errorText);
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
            // Unknown statuses go to the generic listener as finished with null data, unlike the
            // magazine call, which reports try-again-later.
            if(getGenericListener() != null){
                getGenericListener().onCallFinished(getUrlString(), null, statusCode);
            }
        }
    }

}
