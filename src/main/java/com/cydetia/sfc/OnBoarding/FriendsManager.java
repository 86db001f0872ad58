package com.cydetia.sfc.OnBoarding;

import android.os.Bundle;

import com.cydetia.sfc.Callback.SuccessCallback;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Facebook ids of the signed-in user's friends who use the app (Graph "me/friends"), matched
 * against _User.fbid by the friends lists.
 */
public class FriendsManager {

    private static final FriendsManager ourInstance = new FriendsManager();
    private static final String PAGE_SIZE = "100";

    /** Never null; empty until a fetch has succeeded. */
    public List<String> friendsUsersIds = new ArrayList<>();

    public static FriendsManager getInstance() {
        return ourInstance;
    }

    private FriendsManager() {
    }

    /** Reads every page of "me/friends", then replaces friendsUsersIds and calls back. */
    public void getAllFriendsFacebookIds(SuccessCallback callback) {
        requestPage(null, new ArrayList<String>(), callback);
    }

    private void requestPage(String after, final List<String> ids, final SuccessCallback callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            callback.done(false, new IllegalStateException("not signed in with Facebook"));
            return;
        }
        Bundle params = new Bundle();
        params.putString("limit", PAGE_SIZE);
        if (after != null) params.putString("after", after);
        new GraphRequest(token, "me/friends", params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject body = response.getJSONObject();
                if (body == null) {
                    callback.done(false, new Exception(response.getError()));
                    return;
                }
                try {
                    JSONArray data = body.optJSONArray("data");
                    for (int i = 0; data != null && i < data.length(); i++) ids.add(data.getJSONObject(i).getString("id"));
                    JSONObject paging = body.optJSONObject("paging");
                    if (paging != null && paging.has("next")) {
                        requestPage(paging.getJSONObject("cursors").getString("after"), ids, callback);
                    } else {
                        friendsUsersIds = ids;
                        callback.done(true, null);
                    }
                } catch (JSONException e) {
                    callback.done(false, e);
                }
            }
        }).executeAsync();
    }
}
