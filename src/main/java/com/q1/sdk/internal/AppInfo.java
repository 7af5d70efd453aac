package com.q1.sdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.q1.sdk.storage.SpHelper;

/**
 * The game's settings, read from the meta-data of its manifest when asked, and the start count.
 */
public class AppInfo {
    private static final String KEY_START_NUM = "q1_start_num";
    private static final String KEY_SDK_CODE = "q1_sdk_code";

    private static int startNum;

    /**
     * Counts this start. Called by init once the app id and key are known to be set.
     */
    public static void load() {
        startNum = SpHelper.getInt(KEY_START_NUM, 0) + 1;
        SpHelper.putInt(KEY_START_NUM, startNum);
    }

    /**
     * A meta-data value as a string, "" when absent. Numbers arrive as Integer.
     */
    public static String getSetting(String key) {
        Context context = SdkManager.getInstance().getAppContext();
        if (context == null) return "";
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppId() {
        return getSetting("Q1_APPID");
    }

    public static String getAppKey() {
        return getSetting("Q1_APPKEY");
    }

    public static int getPid() {
        return SdkUtils.parseInt(getSetting("Q1_PID"));
    }

    public static String getPidName() {
        return getSetting("Q1_PID_NAME");
    }

    public static int getGameId() {
        return SdkUtils.parseInt(getSetting("Q1_GAMEID"));
    }

    public static String getRadid() {
        return getSetting("Q1_RADID");
    }

    public static String getRsid() {
        return getSetting("Q1_RSID");
    }

    public static String getApiUrl() {
        return getSetting("Q1_API_URL");
    }

    public static String getReportUrl() {
        return getSetting("Q1_REPORT_URL");
    }

    public static int getStartNum() {
        return startNum;
    }

    /**
     * The code the game sets in Q1_SDK_CODE, -1 when absent.
     */
    public static int getSdkCodeSet() {
        String value = getSetting("Q1_SDK_CODE");
        return value.isEmpty() ? -1 : SdkUtils.parseInt(value);
    }

    /**
     * The chosen SDK code, -1 while unset.
     */
    public static int getSdkCode() {
        return SpHelper.getInt(KEY_SDK_CODE, -1);
    }

    public static void setSdkCode(int code) {
        SpHelper.putInt(KEY_SDK_CODE, code);
    }
}
