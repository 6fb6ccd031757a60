/*
 * Fetches the project number from the server and hands it to the listener as a
 * ProjectNumberResponse. onResponseReceived parses a non-empty body with parseJSON and, whenever a
 * listener is set, calls onCallFinished with the raw status code. It passes null when the body is
 * empty or cannot be parsed.
 */
package com.zenratra.keosklib.serverapi.messaging;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import org.json.JSONException;

/**
 * Get the google project number to register to GCM
 */
public class ProjectNumberApiCall extends AbstractGenericAPICall<ProjectNumberApiCall.ProjectNumberResponse> {

    public ProjectNumberApiCall(Context context) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/google/project_number");
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String result, int statusCode) {
        if (result != null && !result.equals("")) {
            ProjectNumberResponse projectNumber = null;
            try {
                // A parse error is only printed; projectNumber stays null and the listener still
                // gets onCallFinished, not an abort.
                projectNumber = parseJSON(result);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), projectNumber, statusCode);
            }
        } else if (getGenericListener() != null) {
            getGenericListener().onCallFinished(getUrlString(), null, statusCode);
        }
    }

    public ProjectNumberResponse parseJSON(String json) throws JSONException {
        Gson gson = new Gson();
        // Gson maps the JSON key project_number onto the field of the same name, so
        // {"project_number":"123"} gives getProjectNumber() = "123", and a missing key leaves it
        // null.
        return gson.fromJson(json, ProjectNumberResponse.class);
    }

    public static class ProjectNumberResponse {
        private String project_number;

        public String getProjectNumber() {
            return project_number;
        }

        public void setProjectNumber(String projectNumber) {
            this.project_number = projectNumber;
        }
    }
}
