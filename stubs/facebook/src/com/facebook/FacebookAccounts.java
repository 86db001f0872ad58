/* Stand-in for Facebook sign-in and the Graph API (a sign-in service not available here): only the members the app calls. */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The plain account file that stands for Facebook's accounts: a JSON array of {id, first_name,
 * last_name, email, gender, age_range, friends}. Its path is the system property
 * sfc.facebook.accounts (default stubs/facebook/accounts.json). The parse-server auth adapter reads
 * the same file and recomputes the same token.
 */
public final class FacebookAccounts {
    private FacebookAccounts() {
    }

    public static File file() {
        return new File(System.getProperty("sfc.facebook.accounts", "stubs/facebook/accounts.json"));
    }

    public static JSONArray all() throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
    }

    public static JSONObject find(String id) throws IOException, JSONException {
        JSONArray accounts = all();
        for (int i = 0; i < accounts.length(); i++) {
            if (id.equals(accounts.getJSONObject(i).getString("id"))) return accounts.getJSONObject(i);
        }
        return null;
    }

    /** The token issued for an account: "fbstub-" + SHA-256 of "id:email". */
    public static String tokenFor(JSONObject account) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((account.optString("id") + ":" + account.optString("email")).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("fbstub-");
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
