/*
 * Receives the outcome of a print subscription code activation: success, or one of five failures,
 * each with the server's error text. As a GenericApiCallListener of Void it also gets the generic
 * finished, aborted and resend callbacks.
 */
package com.zenratra.keosklib.serverapi.pak;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

/**
 * Outcomes of a print subscription code (PAK) activation, one method per answer of
 * {@link PrintAboConnectionMagazineApiCall} and {@link PrintAboConnectionProvidersApiCall}.
 * The messages are the "error" texts of the server's answers.
 */
public interface PrintAboConnectionResponseListener extends AbstractGenericAPICall.GenericApiCallListener<Void> {

    void onSuccess();

    void onOperationFailed(String errorMessage);

    void onResourceNotFound(String errorMessage);

    void onTryAgainLater(String errorMessage);

    void onCodeInvalidForMagazine(String errorMessage);

    void onCodeAlreadyAssigned(String errorMessage, boolean codeReassignmentAllowed);
}
