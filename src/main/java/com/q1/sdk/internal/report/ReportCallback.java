package com.q1.sdk.internal.report;

import org.json.JSONObject;

/**
 * Answer to a server request, delivered on the main thread. onResponse gets the whole reply
 * {"code":…,"msg":…,"data":…}; onError a failure before any reply, with the HTTP status (0 when
 * there was no connection).
 */
public interface ReportCallback {
    void onResponse(JSONObject result);

    void onError(int errorCode, int statusCode);
}
