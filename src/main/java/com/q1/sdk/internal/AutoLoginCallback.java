package com.q1.sdk.internal;

import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.internal.report.ReportCallback;
import com.q1.sdk.internal.report.ReportCallbackAdapter;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Answer to a login request (loginAuto uses it as is). A good reply (code 1) stores the session,
 * then the game's login callback gets onLoginSuccess and the next callback onResponse. A refused
 * reply gives onLoginFailed(code, msg) and next.onError(code, 200); a network error gives
 * onLoginFailed and next.onError with the HTTP status.
 */
public class AutoLoginCallback extends ReportCallbackAdapter {
    private final ReportCallback next;

    public AutoLoginCallback() {
        this(new ReportCallbackAdapter());
    }

    public AutoLoginCallback(ReportCallback next) {
        this.next = next;
    }

    /**
     * Runs once the session of a good reply is stored, before the callbacks hear of it.
     */
    protected void onSaved(JSONObject data) {
    }

    @Override
    public void onResponse(JSONObject result) {
        IQ1SdkLoginCallback callback = CallbackHolder.getInstance().getLoginCallback();
        int code = result.optInt("code");
        if (code != 1) {
            if (callback != null) callback.onLoginFailed(code, result.optString("msg"));
            next.onError(code, HttpURLConnection.HTTP_OK);
            return;
        }
        JSONObject data = result.optJSONObject("data");
        SessionManager.getInstance().save(data);
        onSaved(data);
        if (callback != null) callback.onLoginSuccess(data.optString("userId"), data.optString("token"));
        next.onResponse(result);
    }

    @Override
    public void onError(int errorCode, int statusCode) {
        IQ1SdkLoginCallback callback = CallbackHolder.getInstance().getLoginCallback();
        if (callback != null) callback.onLoginFailed(statusCode, "network error");
        next.onError(errorCode, statusCode);
    }
}
