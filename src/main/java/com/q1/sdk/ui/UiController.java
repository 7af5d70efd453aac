/*
 * Shows the SDK's screens as one dialog at a time, kept in two static fields. open closes the
 * previous dialog, builds the new one on SdkManager's activity and stores a runnable that rebuilds
 * it; refresh runs that runnable, and dismiss clears both fields and cancels the pending
 * quick-login timer. Each screen sends its form through ApiClient, whose replies come back on the
 * main thread. Those replies then reach the game's callbacks from CallbackHolder or SdkManager, or
 * show a toast.
 */
package com.q1.sdk.ui;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.q1.sdk.R;
import com.q1.sdk.callback.IQ1IDAuthCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.internal.AutoLoginCallback;
import com.q1.sdk.internal.CallbackHolder;
import com.q1.sdk.internal.SdkManager;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.SessionManager;
import com.q1.sdk.internal.StringCodec;
import com.q1.sdk.internal.database.bean.AccountHistory;
import com.q1.sdk.internal.database.dao.AccountHistoryDao;
import com.q1.sdk.internal.report.ApiClient;
import com.q1.sdk.internal.report.AppDataReporter;
import com.q1.sdk.internal.report.ReportCallback;
import com.q1.sdk.internal.tasks.CancellationToken;

import java.util.List;

import org.json.JSONObject;

/**
 * The SDK's screens: one dialog at a time on SdkManager's activity, built from the layouts in
 * res/layout. Called on the main thread.
 */
public class UiController {
    /**
     * In milliseconds: how long the quick-login screen stays up before the stored token is sent,
     * giving the switch button time to cancel it.
     */
    private static final long QUICK_LOGIN_DELAY = 2000;
    /**
     * Only the quick-login timer is posted here, so dismiss can clear all of this handler's
     * callbacks without touching anything else.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The open SDK dialog, or null when no screen is shown.
     */
    private static Dialog dialog;
    /**
     * Builds the open screen again; refresh runs it.
     */
    private static Runnable screen;

    public static void refresh() {
        // Rerunning the show method goes through open, so refresh builds a fresh dialog and drops
        // anything typed into the old one.
        if (dialog != null && dialog.isShowing()) screen.run();
    }

    /**
     * Shows the amount; a choice of WeChat or Alipay asks the billing service whether the order
     * is paid and tells the game's pay callback.
     */
    public static void showPay(final int serverId, final int actorId, final String user, final int amount, final String name, final String orderId, final String remark) {
        // The rebuild runnable captures every argument, so refresh shows the same order again.
        Dialog view = open(R.layout.q1_layout_pay_center, new Runnable() {
            @Override
            public void run() {
                showPay(serverId, actorId, user, amount, name, orderId, remark);
            }
        });
        ((TextView) view.findViewById(R.id.q1_pay_money)).setText(text(R.string.q1_label_cost, amount));
        View.OnClickListener choose = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two pay icons get this listener, so payType is 1 for the WeChat icon
                // and 2 for the other.
                int payType = v.getId() == R.id.q1_iv_weixin ? 1 : 2;
                // The token is not kept anywhere, so nothing on this screen can cancel the check
                // once it starts.
                ApiClient.payOrderConfirm(orderId, amount, payType, serverId, actorId, user, new ReportCallback() {
                    @Override
                    public void onResponse(JSONObject result) {
                        // The dialog is closed before the game is told, so the game's callback
                        // runs with no SDK screen open.
                        dismiss();
                        int code = result.optInt("code");
                        // Only code 1 counts as paid; any other code, including 0 for a reply
                        // without one, goes to payFailed with the server's message.
                        if (code == 1) CallbackHolder.getInstance().getPayCallback().onPaySuccess(orderId);
                        else payFailed(code, result.optString("msg"), orderId);
                    }

                    @Override
                    public void onError(int errorCode, int statusCode) {
                        dismiss();
                        // errorCode here is ApiClient.ERROR_NETWORK (-1); the HTTP status is not
                        // passed on, and the message is the network hint.
                        payFailed(errorCode, text(R.string.q1_hint_network), orderId);
                    }
                }, new CancellationToken());
            }
        };
        view.findViewById(R.id.q1_iv_weixin).setOnClickListener(choose);
        view.findViewById(R.id.q1_iv_alipay).setOnClickListener(choose);
    }

    private static void payFailed(int code, String msg, String orderId) {
        // Reports an event such as "orderId=A1;code=-1" before the game's onPayFailed is called.
        AppDataReporter.reportCustomEvent("orderId=" + orderId + ";code=" + code);
        CallbackHolder.getInstance().getPayCallback().onPayFailed(code, msg);
    }

    /**
     * After otherLogin: logged in → the screen closes with a welcome; else the login screen.
     */
    public static void showOtherLoginResult() {
        // The session's token decides the outcome; the login reply itself is not read here.
        if (SdkManager.getInstance().isTokenValid()) {
            dismiss();
            showMessage(text(R.string.Q1_Hint_welcome, SessionManager.getInstance().getAccount()));
        } else {
            showLogin();
        }
    }

    /**
     * Shows the stored account and, after QUICK_LOGIN_DELAY ms in which the switch button can log
     * out instead, logs in with the stored token: success closes the screen, failure opens the
     * login screen.
     */
    public static void showQuickLogin() {
        // Rebuilding posts a new delayed login, but open's dismiss has already removed the old
        // one, so only one login is ever pending.
        Dialog view = open(R.layout.q1_layout_auto_login, new Runnable() {
            @Override
            public void run() {
                showQuickLogin();
            }
        });
        ((TextView) view.findViewById(R.id.q1auto_account))
                .setText(text(R.string.Q1_Tips_AutoLogin, SessionManager.getInstance().getAccount()));
        // The switch logs out and opens the login screen; that screen's open calls dismiss, which
        // removes the pending auto-login before it fires.
        view.findViewById(R.id.q1auto_switch).setOnClickListener(switchAccount);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Empty user id and token make ApiClient.autoLogin send SessionManager's stored
                // pair; AutoLoginCallback handles the reply as a login before this inner callback
                // sees it.
                ApiClient.autoLogin("", "", new AutoLoginCallback(new ReportCallback() {
                    @Override
                    public void onResponse(JSONObject result) {
                        // This callback checks no code itself: whatever AutoLoginCallback passes
                        // on to onResponse closes the screen.
                        dismiss();
                    }

                    @Override
                    public void onError(int errorCode, int statusCode) {
                        // A request that got no reply falls back to the login screen.
                        showLogin();
                    }
                }), new CancellationToken(), false);
            }
        }, QUICK_LOGIN_DELAY);
    }

    /**
     * Account (prefilled from the history) and password; an invalid account or an empty password
     * only shows a hint.
     */
    public static void showLogin() {
        Dialog view = open(R.layout.q1_layout_login, new Runnable() {
            @Override
            public void run() {
                showLogin();
            }
        });
        final EditText account = view.findViewById(R.id.q1login_account);
        final EditText pwd = view.findViewById(R.id.q1login_pwd);
        List<AccountHistory> history = AccountHistoryDao.getInstance().queryAll();
        // With no history the account field stays empty.
        if (!history.isEmpty()) account.setText(history.get(0).getAccount());
        view.findViewById(R.id.q1login_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = account.getText().toString();
                String password = pwd.getText().toString();
                // The account is checked before the password, so a click shows at most one hint
                // and sends nothing.
                if (!SdkUtils.isValidAccount(name)) {
                    showMessage(text(R.string.Q1_Tips_Account_User));
                } else if (TextUtils.isEmpty(password)) {
                    showMessage(text(R.string.Q1_Tips_Account_Pw));
                } else {
                    // The game's callback is wrapped so that a failed login also shows its message
                    // as a toast.
                    SdkManager.getInstance().loginWithAccount(name, password,
                            new ScreenLoginCallback(CallbackHolder.getInstance().getLoginCallback()));
                }
            }
        });
    }

    public static void showUserCenter() {
        Dialog view = open(R.layout.q1_layout_user_center, new Runnable() {
            @Override
            public void run() {
                showUserCenter();
            }
        });
        ((TextView) view.findViewById(R.id.login_account_text))
                .setText(text(R.string.q1_user_center_current, SessionManager.getInstance().getAccount()));
        // The same logout-and-login listener the quick-login screen uses.
        view.findViewById(R.id.btn_user_center_update_account).setOnClickListener(switchAccount);
    }

    /**
     * Logs out and opens the login screen.
     */
    private static final View.OnClickListener switchAccount = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logging out first means the login screen opens with no session; only the history
            // prefill remains.
            SdkManager.getInstance().logout();
            showLogin();
        }
    };

    public static void showMessage(String msg) {
        // Uses the application context, so the toast still shows after the dialog is closed.
        Toast.makeText(SdkManager.getInstance().getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * true → the ID-auth callback succeeds; false → the ID-auth form. A filled form sends IdAuth;
     * success marks the session verified.
     */
    public static void showAuthResult(boolean result) {
        // A true result skips the form and does not close any open screen.
        if (result) {
            authSucceeded();
            return;
        }
        Dialog view = open(R.layout.q1_layout_id_auth, new Runnable() {
            @Override
            public void run() {
                // Refresh always reopens the form, never the success path.
                showAuthResult(false);
            }
        });
        final EditText name = view.findViewById(R.id.q1idauth_name);
        final EditText idNumber = view.findViewById(R.id.q1idauth_id);
        view.findViewById(R.id.q1idauth_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is checked before the id number; this code only requires both to be
                // non-empty and checks no format.
                if (TextUtils.isEmpty(name.getText())) {
                    showMessage(text(R.string.q1_hint_name_empty));
                    return;
                }
                if (TextUtils.isEmpty(idNumber.getText())) {
                    showMessage(text(R.string.q1_hint_id_empty));
                    return;
                }
                ApiClient.idAuth(name.getText().toString(), idNumber.getText().toString(), new ReportCallback() {
                    @Override
                    public void onResponse(JSONObject result) {
                        int code = result.optInt("code");
                        if (code == 1) {
                            // The session is marked verified before the dialog closes and the game
                            // hears of it, so onAuthSuccess already sees a verified session.
                            SessionManager.getInstance().setVerified(true);
                            dismiss();
                            authSucceeded();
                        } else {
                            // On rejection the form stays open so the user can correct it; the
                            // game gets the server's code and message.
                            authFailed(code, result.optString("msg"));
                        }
                    }

                    @Override
                    public void onError(int errorCode, int statusCode) {
                        // errorCode is ApiClient.ERROR_NETWORK (-1); the form stays open.
                        authFailed(errorCode, text(R.string.q1_hint_network));
                    }
                }, new CancellationToken());
            }
        });
    }

    private static void authSucceeded() {
        IQ1IDAuthCallback callback = SdkManager.getInstance().getIdAuthCallback();
        // With no ID-auth callback registered, success is reported to no one.
        if (callback != null) callback.onAuthSuccess();
    }

    private static void authFailed(int code, String msg) {
        // The toast shows even when no callback is registered.
        showMessage(msg);
        IQ1IDAuthCallback callback = SdkManager.getInstance().getIdAuthCallback();
        if (callback != null) callback.onAuthFailed(code, msg);
    }

    public static void saveRecord(String account, String pwd, String uid) {
        // The password is saved after going through StringCodec.processValue, not as typed.
        AccountHistoryDao.getInstance().save(account, StringCodec.processValue(pwd), uid);
    }

    public static void dismiss() {
        // This also cancels a quick login that has not fired yet; the method works whether or not
        // a dialog is open.
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();
        dialog = null;
        // With screen cleared, refresh does nothing until the next open.
        screen = null;
    }

    /**
     * Closes the open screen and shows the layout in a new dialog on the game's activity.
     */
    private static Dialog open(int layout, Runnable rebuild) {
        // Closing first means the SDK has at most one dialog at a time.
        dismiss();
        dialog = new Dialog(SdkManager.getInstance().getActivity(), R.style.Q1MainDialog);
        dialog.setContentView(layout);
        dialog.show();
        // The rebuild runnable is stored only after the dialog shows, so refresh reruns the
        // builder of the screen now open.
        screen = rebuild;
        return dialog;
    }

    private static String text(int id, Object... args) {
        // The arguments fill the resource's placeholders; text(R.string.q1_label_cost, 50) puts 50
        // into that string.
        return SdkManager.getInstance().getAppContext().getString(id, args);
    }

    /**
     * Relays a login started on a screen to the game's callback, showing a failure's message
     * first.
     */
    private static class ScreenLoginCallback implements IQ1SdkLoginCallback {
        private final IQ1SdkLoginCallback game;

        ScreenLoginCallback(IQ1SdkLoginCallback callback) {
            // A wrapper passed in is unwrapped, so the wrappers never nest and a failed login
            // shows its toast once.
            game = callback instanceof ScreenLoginCallback ? ((ScreenLoginCallback) callback).game : callback;
        }

        @Override
        public void onLoginSuccess(String userId, String token) {
            // With no game callback, a successful login reaches no one here.
            if (game != null) game.onLoginSuccess(userId, token);
        }

        @Override
        public void onLoginFailed(int code, String msg) {
            // The toast shows before the game hears of the failure, even when there is no game
            // callback.
            showMessage(msg);
            if (game != null) game.onLoginFailed(code, msg);
        }
    }
}
