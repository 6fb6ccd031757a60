/*
 * Reads or writes the app's push notification settings at one server endpoint. The one-argument
 * constructor sets up a read, whose JSON array answer parseJSON turns into PushConfigResponse
 * groups; the two-argument constructor serialises PushConfigSetting groups into a JSON PUT body.
 * onResponseReceived tells the two apart only by status code: 200 with a body yields the parsed
 * list, 204 yields null, and any other status reaches no listener. PushNotificationSettings is
 * used by both the read and the write shapes.
 */
package com.zenratra.keosklib.serverapi.messaging;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Get the current configuration and upload it to the server
 */
public class PushConfigApiCall extends AbstractGenericAPICall<List<PushConfigApiCall.PushConfigResponse>> {

    /**
     * Status codes that tell a successful write (204, no body) from a successful read (200, JSON
     * body).
     */
    private static final int SUCCCES_SET_CONFIG = 204;
    private static final int SUCCCES_GET_CONFIG = 200;

    public PushConfigApiCall(Context context) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/push/app/config");
    }

    public PushConfigApiCall(Context context, List<PushConfigSetting> objectToSend) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/push/app/config");
        // The whole JSON array is stored as a single PUT parameter keyed by the JSON type's own
        // name, after the data type is switched to JSON.
        setPutParamDataType(AbstractGenericAPICall.PutParamDataType.JSON);
        getPutParameters().put(AbstractGenericAPICall.PutParamDataType.JSON.toString(), createJsonString(objectToSend));
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String result, int statusCode) {
        // A 200 with an empty or null body passes neither check, so no callback fires.
        if (statusCode == SUCCCES_GET_CONFIG && result != null && !result.equals("")) {
            List<PushConfigResponse> response = null;
            try {
                response = parseJSON(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), response, SUCCCES_GET_CONFIG);
            }
        }
        if (statusCode == SUCCCES_SET_CONFIG) {
            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), null, SUCCCES_SET_CONFIG);
            }
        }
    }

    private String createJsonString(List<PushConfigSetting> response) {
        Gson gson = new Gson();
        // objectToSend must be non-null, because Gson turns null into a JSON null, which
        // getAsJsonArray rejects. One group g1 with one setting becomes
        // [{"group_external_id":"g1","push_notification_settings":[{"key":...,"value":true,...}]}],
        // and null fields are left out under Gson's default settings.
        JsonArray jsonArray = gson.toJsonTree(response).getAsJsonArray();
        return jsonArray.toString();
    }

    public List<PushConfigResponse> parseJSON(String json) throws JSONException {
        Gson gson = new Gson();
        // Each element must be a JSON object, or getJSONObject throws JSONException; an empty
        // array gives an empty list.
        JSONArray jsonArray = new JSONArray(json);
        List<PushConfigResponse> pushConfigResponseList = new ArrayList<PushConfigResponse>();
        for (int i = 0; i < jsonArray.length(); i++) {
            pushConfigResponseList.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), PushConfigResponse.class));
        }
        return pushConfigResponseList;
    }

    public static class PushConfigResponse {
        private String group_external_id;
        private String group_title;
        private List<PushNotificationSettings> push_notification_settings;

        public String getGroupExternalId() {
            return group_external_id;
        }

        public void setGroup_external_id(String group_external_id) {
            this.group_external_id = group_external_id;
        }

        public String getGroupTitle() {
            return group_title;
        }

        public void setGroup_title(String group_title) {
            this.group_title = group_title;
        }

        public List<PushNotificationSettings> getPushNotificationSettings() {
            return push_notification_settings;
        }

        public void setPush_notification_settings(List<PushNotificationSettings> push_notification_settings) {
            this.push_notification_settings = push_notification_settings;
        }
    }

    public static class PushNotificationSettings {
        private String key;
        /**
         * Each setting is a boolean switch; Gson leaves it false when the JSON omits value.
         */
        private boolean value;
        private String value_type;
        private String key_translation;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public boolean isValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        public String getValueType() {
            return value_type;
        }

        public void setValueType(String value_type) {
            this.value_type = value_type;
        }

        public String getKeyTranslation() {
            return key_translation;
        }

        public void setKey_translation(String key_translation) {
            this.key_translation = key_translation;
        }
    }

    /**
     * Write-side shape with the same group id and settings as PushConfigResponse but no title,
     * serialised by createJsonString.
     */
    public static class PushConfigSetting {
        private String group_external_id;
        private List<PushNotificationSettings> push_notification_settings;

        public String getGroupExternalId() {
            return group_external_id;
        }

        public void setGroup_external_id(String group_external_id) {
            this.group_external_id = group_external_id;
        }

        public List<PushNotificationSettings> getPushNotificationSettings() {
            return push_notification_settings;
        }

        public void setPush_notification_settings(List<PushNotificationSettings> push_notification_settings) {
            this.push_notification_settings = push_notification_settings;
        }
    }
}
