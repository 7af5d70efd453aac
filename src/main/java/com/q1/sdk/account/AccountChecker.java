/*
 * Turns each account operation into one ApiClient request with its own fresh CancellationToken and
 * adapts the reply. Most checks go through one shared adapter that passes code and msg straight
 * on; checkAccount alone unwraps a boolean. Logins go through AutoLoginCallback, which stores the
 * session and informs the game's registered login callback before the caller's own callback runs.
 */
package com.q1.sdk.account;

import com.q1.sdk.callback.IQ1CheckAccountCallback;
import com.q1.sdk.callback.IQ1CheckCallback;
import com.q1.sdk.internal.AutoLoginCallback;
import com.q1.sdk.internal.report.ApiClient;
import com.q1.sdk.internal.report.ReportCallback;
import com.q1.sdk.internal.tasks.CancellationToken;
import com.q1.sdk.ui.UiController;

import org.json.JSONObject;

/**
 * Account checks and logins, one server request each. A check's reply reaches its callback as
 * onResult(code, msg) (1 = yes/done); a network error as the HTTP status with "network error".
 * A login's reply goes through AutoLoginCallback to the game's login callback, then to the given
 * callback.
 */
public class AccountChecker {
    /**
     * Eager singleton; the class keeps no state, so one shared instance serves every caller.
     */
    private static final AccountChecker INSTANCE = new AccountChecker();

    public static AccountChecker getInstance() {
        return INSTANCE;
    }

    public void checkAccount(String account, final IQ1CheckAccountCallback callback) {
        ApiClient.userNameExists(account, new ReportCallback() {
            @Override
            public void onResponse(JSONObject result) {
                // Only code 1 counts as an answer, with data read as a boolean that is false when
                // missing; any other code goes to onError with the server's code and msg.
                if (result.optInt("code") == 1) callback.onResult(result.optBoolean("data"));
                else callback.onError(result.optInt("code"), result.optString("msg"));
            }

            @Override
            public void onError(int errorCode, int statusCode) {
                // The HTTP status, not errorCode, reaches the game; errorCode is dropped here.
                callback.onError(statusCode, "network error");
            }
        }, new CancellationToken());
    }

    public void checkUser(String phone, IQ1CheckCallback callback) {
        ApiClient.registerVerifyCode(phone, relay(callback), new CancellationToken());
    }

    public void checkLink(String account, String phone, IQ1CheckCallback callback) {
        // Binding check with type 1, the same type checkWithCode uses.
        checkBinding(account, phone, 1, callback);
    }

    /**
     * A good login also saves the account and password to the history.
     */
    public void loginWithAccount(final String account, final String pwd, ReportCallback callback) {
        // onSaved runs after the session is stored and before the callbacks, so the history row is
        // written by the time the game hears of the login.
        ApiClient.login(account, pwd, new AutoLoginCallback(callback) {
            @Override
            protected void onSaved(JSONObject data) {
                // userId comes from the reply's data object and is "" when that field is absent.
                UiController.saveRecord(account, pwd, data.optString("userId"));
            }
        }, new CancellationToken());
    }

    public void loginWithType(String target, String code, int type, ReportCallback callback) {
        // With no onSaved override, a login by type adds nothing to the account history.
        ApiClient.loginByType(target, code, type, new AutoLoginCallback(callback), new CancellationToken());
    }

    public void checkWithCode(String account, String phone, String code, IQ1CheckCallback callback) {
        checkWithType(account, phone, code, 1, callback);
    }

    public void checkWithType(String account, String target, String code, int type, IQ1CheckCallback callback) {
        ApiClient.bind(account, target, code, type, relay(callback), new CancellationToken());
    }

    /**
     * The same request as the overload below, taking type as its last argument instead.
     */
    public void checkBinding(String account, String target, IQ1CheckCallback callback, int type) {
        checkBinding(account, target, type, callback);
    }

    public void checkBinding(String account, String target, int type, IQ1CheckCallback callback) {
        ApiClient.bindVerifyCode(account, target, type, relay(callback), new CancellationToken());
    }

    public void checkUserBind(String account, IQ1CheckCallback callback) {
        // Sends an empty target where checkAccountBind sends the given one.
        ApiClient.bindState(account, "", relay(callback), new CancellationToken());
    }

    public void checkAccountBind(String account, String target, IQ1CheckCallback callback) {
        ApiClient.bindState(account, target, relay(callback), new CancellationToken());
    }

    public void checkTerm(String account, IQ1CheckCallback callback) {
        ApiClient.forgetPasswordVerifyCode(account, relay(callback), new CancellationToken());
    }

    public void checkPair(String account, String pwd, IQ1CheckCallback callback) {
        ApiClient.checkPassword(account, pwd, relay(callback), new CancellationToken());
    }

    /**
     * Shared adapter for every IQ1CheckCallback. The reply's code and msg pass through unchanged,
     * as 0 and "" when missing. A network failure reports the HTTP status as the code, so a status
     * such as 500 reads as a non-1 result.
     */
    private static ReportCallback relay(final IQ1CheckCallback callback) {
        return new ReportCallback() {
            @Override
            public void onResponse(JSONObject result) {
                callback.onResult(result.optInt("code"), result.optString("msg"));
            }

            @Override
            public void onError(int errorCode, int statusCode) {
                callback.onResult(statusCode, "network error");
            }
        };
    }
}
