package com.q1.sdk.internal.report;

import org.json.JSONObject;

/**
 * A ReportCallback that ignores both answers; subclasses override what they need.
 */
public class ReportCallbackAdapter implements ReportCallback {
    @Override
    public void onResponse(JSONObject result) {
    }

    @Override
    public void onError(int errorCode, int statusCode) {
    }
}
