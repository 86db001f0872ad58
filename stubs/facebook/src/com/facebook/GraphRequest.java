/* Stand-in for Facebook sign-in and the Graph API (a sign-in service not available here): only the members the app calls. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Graph requests answered from the account file for the signed-in account: "me" with the asked
 * fields, and "me/friends" paged like Graph ({data: [{id, name}], paging: {cursors: {after}, next}},
 * params "limit" and "after").
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    GraphResponse execute() {
        try {
            // Only a GET request with a token is answered in this stub; any other request gets an
            // error response, unlike the Facebook SDK, which sends POST and DELETE requests to the
            // Graph API.
            if (accessToken == null || httpMethod != HttpMethod.GET) return new GraphResponse(this, null, "not allowed");
            JSONObject me = FacebookAccounts.find(accessToken.getUserId());
            if (me == null || !FacebookAccounts.tokenFor(me).equals(accessToken.getToken())) return new GraphResponse(this, null, "invalid token");
            if ("me".equals(graphPath)) {
                JSONObject out = new JSONObject();
                String fields = parameters.getString("fields", "id,name");
                for (String f : fields.split(",")) {
                    f = f.trim();
                    if (f.equals("name")) out.put("name", me.optString("first_name") + " " + me.optString("last_name"));
                    else if (me.has(f) && !f.equals("friends")) out.put(f, me.get(f));
                }
                return new GraphResponse(this, out, null);
            }
            if ("me/friends".equals(graphPath)) {
                JSONArray ids = me.optJSONArray("friends");
                int total = ids == null ? 0 : ids.length();
                int limit = Integer.parseInt(parameters.getString("limit", "25"));
                // The after cursor is a plain friend index here, such as "25" after a first page
                // of 25, where Graph issues opaque cursor strings.
                int from = Integer.parseInt(parameters.getString("after", "0"));
                JSONArray data = new JSONArray();
                for (int i = from; i < Math.min(total, from + limit); i++) {
                    JSONObject friend = FacebookAccounts.find(ids.getString(i));
                    JSONObject item = new JSONObject().put("id", ids.getString(i));
                    if (friend != null) item.put("name", friend.optString("first_name") + " " + friend.optString("last_name"));
                    data.put(item);
                }
                JSONObject paging = new JSONObject();
                int next = from + data.length();
                paging.put("cursors", new JSONObject().put("after", String.valueOf(next)));
                if (next < total) paging.put("next", "me/friends?limit=" + limit + "&after=" + next);
                return new GraphResponse(this, new JSONObject().put("data", data).put("paging", paging)
                        .put("summary", new JSONObject().put("total_count", total)), null);
            }
            return new GraphResponse(this, null, "unknown path " + graphPath);
        } catch (Exception e) {
            return new GraphResponse(this, null, e.toString());
        }
    }
}
