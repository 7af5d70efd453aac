/*
 * Stand-in for the ad-attribution SDK (com.bytedance.applog): keeps its app, session and user in
 * memory and logs each event under the tag "AppLog"; its OAID is derived from the device's
 * ANDROID_ID. Not part of the SDK's jar: the game bundles the real SDK.
 */
package com.bytedance.applog;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.UUID;

public class AppLog {
    private static final String TAG = "AppLog";

    private static Context context;
    private static InitConfig config;
    private static String userId;

    public static void init(Context context, InitConfig config) {
        AppLog.context = context.getApplicationContext();
        AppLog.config = config;
        Log.i(TAG, "init app " + config.appId + " channel " + config.channel);
    }

    public static void onResume(Context activity) {
        event("resume", activity);
    }

    public static void onPause(Context activity) {
        event("pause", activity);
    }

    public static void setUserUniqueID(String id) {
        userId = id;
        Log.i(TAG, "user " + id);
    }

    /**
     * "" when the device has no ANDROID_ID.
     */
    public static String getOaid() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) return "";
        return UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes(Charset.forName("UTF-8"))).toString();
    }

    private static void event(String name, Context activity) {
        Log.i(TAG, name + " " + (activity == null ? "" : activity.getClass().getSimpleName())
                + " app " + config.appId + " user " + userId);
    }
}
