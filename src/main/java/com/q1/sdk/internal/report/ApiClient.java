package com.q1.sdk.internal.report;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.q1.sdk.internal.AppInfo;
import com.q1.sdk.internal.AutoLoginCallback;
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

    /**
     * Third-party login (MOpenUserLogOn). The reply is handled as a login (AutoLoginCallback) before
     * it reaches the callback.
     */
    public static void otherLogin(int type, String name, String param1, String param2, String param3,
                                  ReportCallback callback, CancellationToken token) {
        request("MOpenUserLogOn", fields("Type", type, "Name", name, "Param1", param1, "Param2", param2,
                "Param3", param3), new AutoLoginCallback(callback), token);
    }

    /**
     * Login by token; an empty token means the stored session's. silent is not used here.
     */
    public static void autoLogin(String userId, String sessionToken, ReportCallback callback,
                                 CancellationToken token, boolean silent) {
        if (TextUtils.isEmpty(sessionToken)) {
            userId = SessionManager.getInstance().getUserId();
            sessionToken = SessionManager.getInstance().getToken();
        }
        request("Login", fields("UserID", userId, "Token", sessionToken), callback, token);
    }

    public static void login(String account, String pwd, ReportCallback callback, CancellationToken token) {
        request("Login", fields("UserName", account, "Password", pwd), callback, token);
    }

    /**
     * Login with a code the server sent to the target (type 1 phone, 2 email).
     */
    public static void loginByType(String target, String code, int type, ReportCallback callback,
                                   CancellationToken token) {
        request("Login", fields("Target", target, "Code", code, "Type", type), callback, token);
    }

    public static void userNameExists(String account, ReportCallback callback, CancellationToken token) {
        request("UserNameExists", fields("UserName", account), callback, token);
    }

    public static void registerVerifyCode(String phone, ReportCallback callback, CancellationToken token) {
        request("RegisterVerifyCode", fields("Target", phone), callback, token);
    }

    /**
     * Asks for a code to bind the target (type 1 phone, 2 email) to the account.
     */
    public static void bindVerifyCode(String account, String target, int type, ReportCallback callback,
                                      CancellationToken token) {
        request(type == 2 ? "MBindEmailVerifyCode" : "MBindPhoneVerifyCode",
                fields("UserName", account, "Target", target), callback, token);
    }

    public static void bind(String account, String target, String code, int type, ReportCallback callback,
                            CancellationToken token) {
        request(type == 2 ? "MBindEmail" : "MBindPhone", fields("UserName", account, "Target", target, "Code", code),
                callback, token);
    }

    /**
     * Code 1 when the target is bound to the account; an empty target asks for any phone or email.
     */
    public static void bindState(String account, String target, ReportCallback callback, CancellationToken token) {
        request("Bind", fields("UserName", account, "Target", target), callback, token);
    }

    public static void forgetPasswordVerifyCode(String account, ReportCallback callback, CancellationToken token) {
        request("ForgetPasswordVerifyCode", fields("UserName", account), callback, token);
    }

    public static void checkPassword(String account, String pwd, ReportCallback callback, CancellationToken token) {
        request("MRegisterByPWDCheck", fields("UserName", account, "Password", pwd), callback, token);
    }

    private static LinkedHashMap<String, Object> fields(Object... pairs) {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) fields.put((String) pairs[i], pairs[i + 1]);
        return fields;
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
        request("IdAuth", fields("UserID", SessionManager.getInstance().getUserId(), "Token",
                SessionManager.getInstance().getToken(), "RealName", name, "IDCard", idNumber), callback, token);
    }

    /**
     * PayOrderConfirm: whether the billing service holds the order as paid (code 1). payType is 1
     * for WeChat, 2 for Alipay.
     */
    public static void payOrderConfirm(String orderId, int amount, int payType, int serverId, int actorId,
                                       String account, ReportCallback callback, CancellationToken token) {
        request("PayOrderConfirm", fields("OrderID", orderId, "Amount", amount, "PayType", payType, "ServerID",
                serverId, "ActorID", actorId, "User", account), callback, token);
    }
}
