/*
 * Persists the SDK's state in one private SharedPreferences file. UserInfo and User are stored as
 * JSON strings under their own keys and rebuilt through read; the login flag, failure text and
 * title are stored as plain values. Every write uses apply, so the in-memory copy changes at once
 * and the disk write is queued.
 */
package com.cyvelix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvelix.init.UserInfo;
import com.cyvelix.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's saved state, kept in one SharedPreferences file: the host's UserInfo, the logged-in
 * User, whether init succeeded and why not, and the help desk's name.
 */
public class SDKPreference {

    private static final String NAME = "cyvelix_sdk";
    private static final String USER_INFO = "user_info";
    private static final String USER = "user";
    private static final String LOGIN_SUCCESS = "login_success";
    private static final String FAILURE_INFO = "failure_info";
    private static final String TITLE = "title";

    /**
     * Looks the file up again on each call. MODE_PRIVATE limits it to this app.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key at once. Afterwards getUserInfo and getUser return null and isLoginSuccess
     * returns false.
     */
    public static void clear(Context context) {
        get(context).edit().clear().apply();
    }

    public static void saveUserInfo(UserInfo userInfo, Context context) {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes that key, so a null getter result is simply
            // absent from the stored JSON.
            json.put("appid", userInfo.getAppId());
            json.put("email", userInfo.getEmail());
            json.put("name", userInfo.getName());
            json.put("password", userInfo.getPassword());
            json.put("help_address", userInfo.getHelpAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        get(context).edit().putString(USER_INFO, json.toString()).apply();
    }

    /**
     * Null when no UserInfo has been saved since the last clear.
     */
    public static UserInfo getUserInfo(Context context) {
        JSONObject json = read(context, USER_INFO);
        if (json == null) {
            return null;
        }
        UserInfo userInfo = new UserInfo();
        // optString with a null fallback turns any absent field back into null rather than the
        // empty string.
        userInfo.setAppId(json.optString("appid", null));
        userInfo.setEmail(json.optString("email", null));
        userInfo.setName(json.optString("name", null));
        userInfo.setPassword(json.optString("password", null));
        userInfo.setHelpAddress(json.optString("help_address", null));
        return userInfo;
    }

    public static void saveUser(User user, Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", user.getName());
            json.put("jwttoken", user.getJwtToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        get(context).edit().putString(USER, json.toString()).apply();
    }

    /**
     * Null until a successful init has saved the user.
     */
    public static User getUser(Context context) {
        JSONObject json = read(context, USER);
        if (json == null) {
            return null;
        }
        User user = new User();
        user.setName(json.optString("name", null));
        user.setJwtToken(json.optString("jwttoken", null));
        return user;
    }

    /**
     * Shared by both getters. A missing key and text that does not parse as JSON both give null,
     * so a corrupt entry reads the same as no entry.
     */
    private static JSONObject read(Context context, String key) {
        String value = get(context).getString(key, null);
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setLoginSuccess(boolean success, Context context) {
        get(context).edit().putBoolean(LOGIN_SUCCESS, success).apply();
    }

    public static boolean isLoginSuccess(Context context) {
        // Defaults to false when nothing is stored, for example right after clear.
        return get(context).getBoolean(LOGIN_SUCCESS, false);
    }

    /**
     * putString with null removes the key, so getFailureInfo returns null again afterwards.
     */
    public static void saveFailureInfo(String failureInfo, Context context) {
        get(context).edit().putString(FAILURE_INFO, failureInfo).apply();
    }

    public static String getFailureInfo(Context context) {
        return get(context).getString(FAILURE_INFO, null);
    }

    public static void saveTitle(String title, Context context) {
        get(context).edit().putString(TITLE, title).apply();
    }

    public static String getTitle(Context context) {
        return get(context).getString(TITLE, null);
    }
}
