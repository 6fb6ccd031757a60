/*
 * Shared model of the fields every auth answer carries: warning and expiry dates with their links,
 * a message, an error text and the app settings.
 */
package com.zenratra.keosklib.serverapi.auth;

/**
 * Fields that every answer of the auth endpoint carries (Gson model, field names = JSON keys).
 * Dates are sent as "yyyy-MM-dd".
 */
public class GenericAuthentificatorApiCallResponse
{
    /**
     * Dates stay unparsed strings; turning them into dates is left to the callers.
     */
    private String warning_date;
    private String warning_link;
    private String expire_date;
    private String expired_link;
    private String message;
    private String error;
    /**
     * null when the answer has no "app_settings" key.
     */
    private AuthenticationAppSettings app_settings;

    public String getWarning_date()
    {
        return warning_date;
    }

    public String getWarning_link()
    {
        return warning_link;
    }

    public String getExpire_date()
    {
        return expire_date;
    }

    public String getExpired_link()
    {
        return expired_link;
    }

    public String getMessage()
    {
        return message;
    }

    public String getError()
    {
        return error;
    }

    public AuthenticationAppSettings getAppSettings()
    {
        return app_settings;
    }
}
