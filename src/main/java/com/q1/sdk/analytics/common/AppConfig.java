/*
 * Reads the analytics server URLs and the Thinking app id from manifest meta-data on every call;
 * each returns "" when the key or app context is absent.
 */
package com.q1.sdk.analytics.common;

import com.q1.sdk.internal.AppInfo;

/**
 * The analytics settings of the game's manifest.
 */
public class AppConfig {
    public static String getSensorsServerUrl() {
        return AppInfo.getSetting("SENSORS_SERVER_URL");
    }

    public static String getThinkingAppId() {
        return AppInfo.getSetting("THINKING_APPID");
    }

    public static String getThinkingServerUrl() {
        return AppInfo.getSetting("THINKING_SERVER_URL");
    }
}
