package com.q1.sdk.internal.report;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.q1.sdk.internal.AppInfo;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.SessionManager;
import com.q1.sdk.internal.tasks.CancellationToken;
import com.q1.sdk.internal.tasks.Task;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Requests to the platform's account, config and pay server (Q1_API_URL).
 */
public class ApiClient {
    /**
     * errorCode of a request that got no JSON reply.
     */
    public static final int ERROR_NETWORK = -1;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void fetchConfig(ReportCallback callback, CancellationToken token) {
        request("Config", new LinkedHashMap<String, Object>(), callback, token);
    }

    public static void otherLogin(int type, String name, String param1, String param2, String param3,
                                  ReportCallback callback, CancellationToken token) {
    }

    public static void autoLogin(String userId, String sessionToken, ReportCallback callback,
                                 CancellationToken token, boolean silent) {
    }

    /**
     * POSTs the fields to Q1_API_URL followed by the action, after the app id and before the time
     * and a Sign made as ReportParams makes its own. The reply reaches the callback on the main
     * thread, unless the token is cancelled by then.
     */
    static void request(String action, LinkedHashMap<String, Object> fields, final ReportCallback callback,
                        final CancellationToken token) {
        final String address = AppInfo.getApiUrl() + action;
        final LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("APPID", AppInfo.getAppId());
        params.putAll(fields);
        params.put("Time", SdkUtils.getTimestamp());
        params.put("Sign", SdkUtils.md5(TextUtils.join("_", params.values()) + "_" + SdkUtils.getAppKey()));
        Task.callAsyncWithToken(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    final JSONObject reply = new JSONObject(ReportSender.post(address, params));
                    deliver(token, new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(reply);
                        }
                    });
                } catch (Exception e) {
                    final int status = e instanceof ReportSender.HttpStatusException
                            ? ((ReportSender.HttpStatusException) e).status : 0;
                    deliver(token, new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ERROR_NETWORK, status);
                        }
                    });
                }
                return null;
            }
        }, Task.ioExecutor, token);
    }

    private static void deliver(final CancellationToken token, final Runnable answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (token == null || !token.isCancellationRequested()) answer.run();
            }
        });
    }

    /**
     * IdAuth: the real name and id number of the logged-in account.
     */
    public static void idAuth(String name, String idNumber, ReportCallback callback, CancellationToken token) {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("UserID", SessionManager.getInstance().getUserId());
        fields.put("Token", SessionManager.getInstance().getToken());
        fields.put("RealName", name);
        fields.put("IDCard", idNumber);
        request("IdAuth", fields, callback, token);
    }

    /**
     * PayOrderConfirm: whether the billing service holds the order as paid (code 1). payType is 1
     * for WeChat, 2 for Alipay.
     */
    public static void payOrderConfirm(String orderId, int amount, int payType, int serverId, int actorId,
                                       String account, ReportCallback callback, CancellationToken token) {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("OrderID", orderId);
        fields.put("Amount", amount);
        fields.put("PayType", payType);
        fields.put("ServerID", serverId);
        fields.put("ActorID", actorId);
        fields.put("User", account);
        request("PayOrderConfirm", fields, callback, token);
    }
}
