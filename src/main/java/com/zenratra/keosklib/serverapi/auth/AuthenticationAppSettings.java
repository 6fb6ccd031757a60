/*
 * Holds the one app setting of the auth response that the client reads.
 */
package com.zenratra.keosklib.serverapi.auth;

import com.zenratra.keosklib.util.AppConfig;

/**
 * App settings sent with the auth response (key "app_settings"). A share function given here
 * overrides the default share type from the manifest.
 */
public class AuthenticationAppSettings
{
    /**
     * Named after its JSON key, and null when the server sends no share function.
     */
    private AppConfig.ShareType general_custom_share_function;

    public AppConfig.ShareType getGeneralCustomShareFunction()
    {
        return general_custom_share_function;
    }
}
