/* Stand-in for Facebook sign-in and the Graph API (a sign-in service not available here): only the members the app calls. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject object;
    private final String error;

    GraphResponse(GraphRequest request, JSONObject object, String error) {
        this.request = request;
        this.object = object;
        this.error = error;
    }

    /** The body, or null when the request failed. */
    public JSONObject getJSONObject() {
        return object;
    }

    /** The failure message, or null. */
    public String getError() {
        return error;
    }
}
