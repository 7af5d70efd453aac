/*
 * Stand-in for the Thinking Analytics SDK, which no registry here serves. Not part of the SDK's jar.
 */
package cn.thinkingdata.android;

import android.content.Context;

import org.json.JSONObject;

public class ThinkingAnalyticsSDK {
    public static ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String serverUrl) {
        return null;
    }

    public void track(String eventName, JSONObject properties) {
    }

    public void user_set(JSONObject properties) {
    }

    public void user_setOnce(JSONObject properties) {
    }

    public void user_add(String property, Number value) {
    }

    public void login(String accountId) {
    }

    public void enableTracking(boolean enabled) {
    }

    public void clearSuperProperties() {
    }

    public void setSuperProperties(JSONObject properties) {
    }
}
