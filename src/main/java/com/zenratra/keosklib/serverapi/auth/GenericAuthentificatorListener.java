/*
 * One callback per auth outcome, typed with the concrete response model so each receives its
 * parsed answer together with the url and status code.
 */
package com.zenratra.keosklib.serverapi.auth;

/**
 * Outcome of an auth call, one callback per status the auth endpoint answers with.
 */
public interface GenericAuthentificatorListener<T extends GenericAuthentificatorApiCallResponse>
{
    void onSuccess(String url, T genericApiCallResponse, int status_code);

    void onSuccessWithExpirationWarning(String url, T genericApiCallResponse, int status_code);

    void onNotValidated(String url, T genericApiCallResponse, int status_code);

    void onAppTokenInvalid(String url, T genericApiCallResponse, int status_code);

    void onAppTokenExpired(String url, T genericApiCallResponse, int status_code);

    void onError(String url, T genericApiCallResponse, int status_code);
}
