/*
 * Runs startup authentication for the app. authentificate collects the OS string, language and
 * screen size, and creates and persists a random UUID on first use in the "MyDataDocument"
 * preferences. It then sends an AuthentificateUUIDApiCall on the thread pool and returns at once.
 * Results come back later through two inner listeners. GenericRegisterUUIDListener acts only on
 * aborts. RegisterUUIDListener turns status callbacks into AuthentificatorListener events; on
 * success it stores or removes the app id, applies app settings, and, for non-branded showroom
 * apps, starts a showroom call with stored credentials. Both listeners read mPreferences and
 * mContext, which are assigned only in authentificate.
 */
package com.zenratra.keosklib.serverapi.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.overview.ShowroomApiCall;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Authentificator
{
    public static final int AUTH_MAX_RETRY = 3;
    /**
     * Preference keys under which the persistent device UUID and the server-issued app id are kept
     * in "MyDataDocument".
     */
    public static final String UUID_KEY = "uuidKey";
    public static final String APP_ID_KEY = "appId";
    private static final String LOG_TAG = Authentificator.class.getSimpleName();

    /**
     * Filled lazily by getSharedPreferences and then read directly by the inner listeners.
     */
    private SharedPreferences mPreferences;
    private String mLanguage;
    private String mOs;
    private String mResolution;
    private Context mContext;

    /**
     * Caches the preferences of the first context passed in; later calls return that cached
     * instance whatever context they receive.
     */
    private SharedPreferences getSharedPreferences(Context context)
    {
        if(mPreferences == null)
        {
            mPreferences = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    private AuthentificatorListener mListener;

    public interface AuthentificatorListener
    {
        void onAborted(boolean canceled, String errorMessage);
        void onAuthentified(String appID);
        void onAppTokenExpired(Date expire_date, String expired_link, String message);
        void onAppTokenWarning(Date expire_date, String expired_link, String message);
    }

    public AuthentificatorListener getListener()
    {
        return mListener;
    }

    public void setListener(AuthentificatorListener listener)
    {
        this.mListener = listener;
    }

    /**
     * Reads straight from the preferences without needing an instance. It returns null until
     * authentificate has stored a UUID.
     */
    public static String getUUID(Context context)
    {
        return context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).getString(UUID_KEY, null);
    }

    /**
     * Returns true only on the run that generated and saved a new UUID. The outcome of
     * authentication itself is delivered later through mListener.
     */
    public boolean authentificate(Context context)
    {
        mContext = context;
        getSharedPreferences(context);
        // "%20" is a URL-encoded space; a release string of "13" gives "Android%2013".
        mOs = "Android%20" + Build.VERSION.RELEASE;
        mLanguage = context.getResources().getConfiguration().locale.getLanguage();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Locale.US keeps the digits ASCII whatever the device locale, for example "1080x1920".
        mResolution = String.format(Locale.US, "%dx%d", metrics.widthPixels, metrics.heightPixels);

        boolean isFirstStart = false;
        String uuid = mPreferences.getString(UUID_KEY, null);
        if (uuid == null)
        {
            uuid = generateUUID();
            // commit() writes synchronously, so the UUID is saved before the request goes out.
            // Without the stored value, every start would register a new UUID.
            mPreferences.edit().putString(UUID_KEY, uuid).commit();
            isFirstStart = true;
        }
        authentificateUUID(AppConfig.getInstance().getAppToken(), uuid, mResolution, mLanguage, mOs);
        return isFirstStart;
    }

    private void authentificateUUID(String appToken, String uuid, String resolution, String language, String os)
    {
        AuthentificateUUIDApiCall registerUUID = new AuthentificateUUIDApiCall(appToken, uuid, resolution, language, os);
        registerUUID.setListener(new GenericRegisterUUIDListener());
        registerUUID.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
        // Asynchronous: the result arrives later through the two listeners attached above.
        registerUUID.executeOnThreadPool();
    }

    private String generateUUID()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Only the abort path does anything here. Successful outcomes are handled by
     * RegisterUUIDListener, which the call notifies before this generic listener.
     */
    private class GenericRegisterUUIDListener implements AbstractGenericAPICall.GenericApiCallListener<AuthentificateUUIDApiCall.UUIDResponse>
    {

        @Override
        public void onCallNeedsToBeSentAgain(String urlString)
        {
        }

        @Override
        public void onCallFinished(String urlString, AuthentificateUUIDApiCall.UUIDResponse uuidResponse, int code)
        {

        }

        @Override
        public void onCallAborted(String urlString, boolean canceled, int code, String message)
        {
            if (mListener != null)
            {
                mListener.onAborted(canceled, message);
            }
        }
    }

    private class RegisterUUIDListener implements AuthentificateUUIDApiCall.AuthentificateUUIDApiCallListener
    {
        @Override
        public void onSuccess(String url, AuthentificateUUIDApiCall.UUIDResponse genericApiCallResponse, int status_code)
        {
            // The server's key is used as the app id. A null or empty key removes any stored id,
            // so an older id does not linger.
            String appId = genericApiCallResponse.getKey();
            if( appId != null && ("".equals(appId) == false))
            {
                mPreferences.edit().putString(APP_ID_KEY, appId).commit();
            }
            else
            {
                mPreferences.edit().remove(APP_ID_KEY).commit();
            }
            if( genericApiCallResponse.getAppSettings() != null)
            {
                AppConfig.getInstance(mContext).setAppSettings(genericApiCallResponse.getAppSettings());
            }
            // Re-runs the showroom call only for non-branded apps in showroom mode, and only if
            // both credentials are stored. Its result is not observed here because no listener is
            // attached.
            if( AppConfig.getInstance().isBrandedApp() == false && AppConfig.getInstance().isInShowroom() == true)
            {
                String customer = mPreferences.getString("showroomCustomer", null);
                String password = mPreferences.getString("showroomPwd", null);
                if (customer != null && password != null)
                {
                    ShowroomApiCall showroomApiCall = new ShowroomApiCall(mContext, customer, password, 0, 0, false);
                    showroomApiCall.executeOnThreadPool();
                }
            }

            if (mListener != null)
            {
                // Called even when appId is null or empty, after the preference update above.
                mListener.onAuthentified(appId);
            }
        }

        /**
         * Reports the warning first and then does the same persistence and notification as
         * onSuccess. If the date fails to parse, the listener receives onAborted and afterwards
         * onAuthentified as well.
         */
        @Override
        public void onSuccessWithExpirationWarning(String url, AuthentificateUUIDApiCall.UUIDResponse genericApiCallResponse, int status_code)
        {
            // Pattern with day precision only, parsed in the default time zone. Any text that does
            // not match leads to the ParseException branch.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date d;

            try
            {
                d = sdf.parse(genericApiCallResponse.getWarning_date());
                if (mListener != null)
                {
                    mListener.onAppTokenWarning(d, genericApiCallResponse.getWarning_link(), genericApiCallResponse.getMessage());
                }
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                if (mListener != null)
                {
                    mListener.onAborted(false, "AppID Warning: Expiration date could not be parsed");
                }
            }

            String appId = genericApiCallResponse.getKey();
            if( appId != null && ("".equals(appId) == false))
            {
                mPreferences.edit().putString(APP_ID_KEY, appId).commit();
            }
            else
            {
                mPreferences.edit().remove(APP_ID_KEY).commit();
            }
            if( genericApiCallResponse.getAppSettings() != null)
            {
                AppConfig.getInstance(mContext).setAppSettings(genericApiCallResponse.getAppSettings());
            }
            if( AppConfig.getInstance().isBrandedApp() == false && AppConfig.getInstance().isInShowroom() == true)
            {
                String customer = mPreferences.getString("showroomCustomer", null);
                String password = mPreferences.getString("showroomPwd", null);
                if (customer != null && password != null)
                {
                    ShowroomApiCall showroomApiCall = new ShowroomApiCall(mContext, customer, password, 0, 0, false);
                    showroomApiCall.executeOnThreadPool();
                }
            }

            if (mListener != null)
            {
                mListener.onAuthentified(appId);
            }
        }

        @Override
        public void onNotValidated(String url, AuthentificateUUIDApiCall.UUIDResponse genericApiCallResponse, int status_code)
        {
            // getError may be null; it is logged and forwarded unchanged as the abort message.
            String errorMessage = genericApiCallResponse.getError();
            Log.e(LOG_TAG, "Error: " + errorMessage);
            if (mListener != null)
            {
                mListener.onAborted(false, errorMessage);
            }
        }

        @Override
        public void onAppTokenInvalid(String url, AuthentificateUUIDApiCall.UUIDResponse genericApiCallResponse, int status_code)
        {
            String errorMessage = genericApiCallResponse.getError();
            Log.e(LOG_TAG, "Error: " + errorMessage);
            if (mListener != null)
            {
                mListener.onAborted(false, errorMessage);
            }
        }

        /**
         * Nothing is stored and onAuthentified is never called. The listener receives either the
         * parsed expiry date with link and message, or onAborted if the date cannot be parsed.
         */
        @Override
        public void onAppTokenExpired(String url, AuthentificateUUIDApiCall.UUIDResponse genericApiCallResponse, int status_code)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date d;
            try
            {
                d = sdf.parse(genericApiCallResponse.getExpire_date());
                if (mListener != null)
                {
                    mListener.onAppTokenExpired(d, genericApiCallResponse.getExpired_link(), genericApiCallResponse.getMessage());
                }
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                if (mListener != null)
                {
                    mListener.onAborted(false, "AppToken Expired: Expiration date could not be parsed");
                }

            }
        }

        /**
         * Reached for a 500 response; treated the same way as the validation and token errors
         * above.
         */
        @Override
        public void onError(String url, AuthentificateUUIDApiCall.UUIDResponse genericApiCallResponse, int status_code)
        {
            String errorMessage = genericApiCallResponse.getError();
            Log.e(LOG_TAG, "Error: " + errorMessage);
            if (mListener != null)
            {
                mListener.onAborted(false, errorMessage);
            }
        }

    }
}
