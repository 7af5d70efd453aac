package com.q1.sdk.account;

import com.q1.sdk.callback.IQ1CheckAccountCallback;
import com.q1.sdk.callback.IQ1CheckCallback;
import com.q1.sdk.internal.report.ReportCallback;

/**
 * Account checks and logins, one server request each.
 */
public class AccountChecker {
    private static final AccountChecker INSTANCE = new AccountChecker();

    public static AccountChecker getInstance() {
        return INSTANCE;
    }

    public void checkAccount(String account, IQ1CheckAccountCallback callback) {
    }

    public void checkUser(String phone, IQ1CheckCallback callback) {
    }

    public void checkLink(String account, String phone, IQ1CheckCallback callback) {
    }

    public void loginWithAccount(String account, String pwd, ReportCallback callback) {
    }

    public void loginWithType(String target, String code, int type, ReportCallback callback) {
    }

    public void checkWithCode(String account, String phone, String code, IQ1CheckCallback callback) {
    }

    public void checkWithType(String account, String target, String code, int type, IQ1CheckCallback callback) {
    }

    public void checkBinding(String account, String target, IQ1CheckCallback callback, int type) {
    }

    public void checkBinding(String account, String target, int type, IQ1CheckCallback callback) {
    }

    public void checkUserBind(String account, IQ1CheckCallback callback) {
    }

    public void checkAccountBind(String account, String target, IQ1CheckCallback callback) {
    }

    public void checkTerm(String account, IQ1CheckCallback callback) {
    }

    public void checkPair(String account, String pwd, IQ1CheckCallback callback) {
    }
}
