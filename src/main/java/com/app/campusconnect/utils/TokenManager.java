/*
 * Stores and reads the signed-in session as four string entries in a private SharedPreferences
 * file, and each getter returns null when its entry is absent. saveSession writes all four
 * together, saveUserRole rewrites only the role, and clearSession empties the whole file.
 */
package com.app.campusconnect.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in session (access token, user id, user name, role), kept in the SharedPreferences
 * file "TokenPrefs". A guest has no access token.
 */
public class TokenManager {

    private static final String PREFS = "TokenPrefs";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_ROLE = "user_role";

    private final SharedPreferences prefs;

    public TokenManager(Context context) {
        // Uses the application context, so the instance holds no activity, and every TokenManager
        // reads and writes the same file.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveSession(String accessToken, String userId, String userName, String role) {
        // All four values go into one editor. apply writes them to disk in the background, but the
        // getters in this process see the new values at once.
        prefs.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_USER_ID, userId)
                .putString(KEY_USER_NAME, userName)
                .putString(KEY_USER_ROLE, role)
                .apply();
    }

    /** Null for a guest. */
    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, null);
    }

    public String getUserRole() {
        return prefs.getString(KEY_USER_ROLE, null);
    }

    public void saveUserRole(String role) {
        prefs.edit().putString(KEY_USER_ROLE, role).apply();
    }

    public void clearSession() {
        // clear removes every key in the TokenPrefs file, not only the four session keys.
        prefs.edit().clear().apply();
    }
}
