/*
 * Drives the SDK's dialogs under Robolectric: paying, toasts and shipped strings, the login form,
 * quick login with a stored token, the user center, the ID authentication form and permission
 * requests. Each test inits the SDK with the test activity, finds the current dialog through
 * ShadowDialog by a view in its layout, clicks or fills its views, and waits for the callbacks.
 * Callbacks append short strings to answers, and tests assert on their order and count. Server
 * traffic is read back through requests(path) as maps of field names to values, and asynchronous
 * results are waited for with await(condition).
 */
package com.q1.sdk.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.q1.sdk.R;
import com.q1.sdk.SdkTestBase;
import com.q1.sdk.callback.IQ1IDAuthCallback;
import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.internal.SdkManager;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.SessionManager;
import com.q1.sdk.storage.SpHelper;
import com.q1.stubs.PayActions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UiControllerTest extends SdkTestBase {
    /**
     * Shared by every callback below; its size tells when an asynchronous answer has arrived.
     */
    private final List<String> answers = new ArrayList<>();

    /** The open screen once it shows the layout with this view. */
    private Dialog screen(final int viewId) throws Exception {
        // Dialogs open asynchronously and an older one may still be the latest, so this waits
        // until the latest dialog is showing and contains viewId.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private String text(Dialog dialog, int viewId) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    private final IQ1SdkPayCallback payCallback = new IQ1SdkPayCallback() {
        public void onPaySuccess(String orderId) {
            // Records "paid <order>" on success and "<code> <msg>" on failure.
            answers.add("paid " + orderId);
        }

        public void onPayFailed(int code, String msg) {
            answers.add(code + " " + msg);
        }
    };

    @Test
    public void payScreenConfirmsTheOrderUnpaidThenPaid() throws Exception {
        sdk().init(activity);
        // A fresh order id per run, so markPaid below affects only this order.
        String order = "o" + System.nanoTime();
        // Actor 7 and amount 6 show up as ActorID "7" in the confirm request and as 6 in the
        // amount text.
        sdk().pay(3, 7, "acc", 6, "role", order, "gems", payCallback);
        Dialog pay = screen(R.id.q1_pay_money);
        assertEquals("支付金额：6 元", text(pay, R.id.q1_pay_money));
        // Paying with this icon sends PayType "1" in the confirm request checked below.
        pay.findViewById(R.id.q1_iv_weixin).performClick();
        await(() -> answers.size() == 1);
        // The unpaid order is answered with code 0, the dialog closes, and a payError action is
        // reported.
        assertEquals("0 订单未支付", answers.get(0));
        assertFalse(pay.isShowing());
        await(() -> requests("/report/9").stream().anyMatch(r -> "payError".equals(r.get("Action"))));
        Map<String, String> confirm = requests("/api/PayOrderConfirm").get(0);
        assertEquals(order, confirm.get("OrderID"));
        assertEquals("1", confirm.get("PayType"));
        assertEquals("7", confirm.get("ActorID"));

        // Once the order is marked paid, payWithActor takes actor 9 from SdkManager.setActor, and
        // the finally block clears it so later tests start without an actor.
        PayActions.markPaid(order);
        SdkManager.setActor(9, "hero");
        sdk().payWithActor(3, "acc", 6, "role", order, "gems", payCallback);
        try {
            screen(R.id.q1_iv_alipay).findViewById(R.id.q1_iv_alipay).performClick();
            await(() -> answers.size() == 2);
        } finally {
            SdkManager.setActor(0, null);
        }
        assertEquals("paid " + order, answers.get(1));
        assertEquals("9", requests("/api/PayOrderConfirm").get(1).get("ActorID"));
    }

    @Test
    public void messagesAndShippedStrings() throws Exception {
        sdk().init(activity);
        // The empty message shows no toast: after both calls only one toast has been shown.
        sdk().showMessage("");
        sdk().showMessage("你好");
        await(() -> "你好".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());
        SdkUtils.showToast(R.string.q1_hint_network);
        assertEquals("网络不通，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals("切换账号", sdk().getString2(R.string.Q1_SwitchAccount));
    }


    private final IQ1SdkLoginCallback loginCallback = new IQ1SdkLoginCallback() {
        public void onLoginSuccess(String userId, String token) {
            // The success answer reads the account from SessionManager, not from the callback
            // arguments.
            answers.add("ok " + SessionManager.getInstance().getAccount());
        }

        public void onLoginFailed(int code, String msg) {
            answers.add("fail " + code);
        }
    };

    /**
     * Fills both fields and presses login.
     */
    private void type(Dialog login, String account, String pwd) {
        ((TextView) login.findViewById(R.id.q1login_account)).setText(account);
        ((TextView) login.findViewById(R.id.q1login_pwd)).setText(pwd);
        login.findViewById(R.id.q1login_login).performClick();
    }

    private void logIn() throws Exception {
        // Logs in with the valid credentials and waits for the success answer.
        sdk().loginWithAccount("player01", "pass123", loginCallback);
        await(() -> answers.contains("ok player01"));
    }

    @Test
    public void loginScreenHintsThenLogsIn() throws Exception {
        sdk().init(activity);
        sdk().login(loginCallback);
        Dialog first = screen(R.id.q1login_login);
        // refreshUi closes the open login dialog and shows a new one.
        sdk().refreshUi();
        await(() -> !first.isShowing());
        Dialog login = screen(R.id.q1login_login);
        assertNotSame(first, login);
        // A too short account and then an empty password are each rejected with a toast, and
        // neither sends a /api/Login request.
        type(login, "a", "pass123");
        assertEquals(sdk().getString2(R.string.Q1_Tips_Account_User), ShadowToast.getTextOfLatestToast());
        type(login, "player01", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertTrue(requests("/api/Login").isEmpty());
        // A wrong password reaches the server: the callback gets code 0, the server's message is
        // toasted, and the form stays open.
        type(login, "player01", "wrong");
        await(() -> answers.size() == 1);
        assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());
        type(login, "player01", "pass123");
        await(() -> answers.size() == 2);
        assertEquals(Arrays.asList("fail 0", "ok player01"), answers);
        assertFalse(login.isShowing());
    }

    @Test
    public void quickLoginWithStoredTokenOrSwitch() throws Exception {
        sdk().init(activity);
        logIn();
        String token = SessionManager.getInstance().getToken();
        sdk().login(loginCallback);
        // After a login, login() shows the quick screen with the stored account.
        Dialog quick = screen(R.id.q1auto_switch);
        assertEquals("player01，正在自动登录…", text(quick, R.id.q1auto_account));
        // Idling the main looper 2 s lets the quick login go ahead; the second /api/Login request
        // carries the stored token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> answers.size() == 2);
        assertEquals(token, requests("/api/Login").get(1).get("Token"));
        assertFalse(quick.isShowing());

        sdk().login(loginCallback);
        // Pressing switch on the quick screen opens the login form instead: idling sends no
        // further login request, the token is cleared, and the account field is prefilled.
        screen(R.id.q1auto_switch).findViewById(R.id.q1auto_switch).performClick();
        Dialog login = screen(R.id.q1login_login);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, requests("/api/Login").size());
        assertFalse(SdkUtils.hasToken());
        assertEquals("player01", text(login, R.id.q1login_account));
    }

    @Test
    public void userCenterAndOtherLoginResult() throws Exception {
        sdk().init(activity);
        // Called from a plain thread before any login, openUserCenter answers with a toast.
        Thread caller = new Thread(() -> sdk().openUserCenter()); // any thread may call it
        caller.start();
        caller.join();
        await(() -> "请先登录.....".equals(ShadowToast.getTextOfLatestToast()));
        logIn();
        sdk().openUserCenter();
        Dialog center = screen(R.id.login_account_text);
        assertEquals("当前账号：player01", text(center, R.id.login_account_text));
        // The change account button clears the token and opens the login form, which exitLogin
        // then closes.
        center.findViewById(R.id.btn_user_center_update_account).performClick();
        Dialog login = screen(R.id.q1login_login);
        assertFalse(SdkUtils.hasToken());
        sdk().exitLogin();
        assertFalse(login.isShowing());

        UiController.showOtherLoginResult();
        screen(R.id.q1login_login);
        sdk().exitLogin();
        // A stored q1_session holding only this token and tokenTime still leads openUserCenter to
        // the login form, not the center.
        SpHelper.putString("q1_session", new JSONObject().put("token", "t").put("tokenTime", 1).toString());
        sdk().openUserCenter();
        screen(R.id.q1login_login);
    }

    @Test
    public void idAuthFormVerifiesTheAccount() throws Exception {
        sdk().setSdkListener(new Q1SDKListener() {
            public void sdkChange(int code) {
            }

            public void onAuthFail() {
                answers.add("auth fail");
            }
        });
        sdk().setIdAuthCallback(new IQ1IDAuthCallback() {
            public void onAuthSuccess() {
                answers.add("auth ok");
            }

            public void onAuthFailed(int code, String msg) {
                answers.add("auth " + code);
            }
        });
        // Auth results before init and before login each end in onAuthFail, giving the first two
        // "auth fail" answers.
        sdk().onAuthResult(true);
        sdk().init(activity);
        sdk().onAuthResult(true);
        String name = "n" + System.nanoTime();
        sdk().otherLogin(1, name, "", "", "", loginCallback);
        // The expected account is "open1_" followed by the name, and the SDK is not ready until
        // auth succeeds.
        await(() -> ("欢迎回来，open1_" + name).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sdk().isReady());
        // After the login, a passing auth result reaches onAuthSuccess, which is the fourth
        // answer.
        sdk().onAuthResult(true);
        await(() -> answers.size() == 4);
        // A failing result opens the form, which rejects an empty name and then an empty ID with
        // toasts, without sending a request.
        sdk().onAuthResult(false);
        Dialog form = screen(R.id.q1idauth_confirm);
        form.findViewById(R.id.q1idauth_confirm).performClick();
        assertEquals("请输入真实姓名", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.q1idauth_name)).setText("张三");
        form.findViewById(R.id.q1idauth_confirm).performClick();
        assertEquals("请输入身份证号", ShadowToast.getTextOfLatestToast());
        assertTrue(requests("/api/IdAuth").isEmpty());
        ((TextView) form.findViewById(R.id.q1idauth_id)).setText("11010119900101123X");
        // A valid name and ID pass: the fifth answer is "auth ok", the SDK becomes ready and the
        // form closes.
        form.findViewById(R.id.q1idauth_confirm).performClick();
        await(() -> answers.size() == 5);
        assertEquals(Arrays.asList("auth fail", "auth fail", "ok open1_" + name, "auth ok", "auth ok"), answers);
        assertTrue(sdk().isReady());
        assertFalse(form.isShowing());
        // An auto login afterwards answers once more and leaves the SDK ready.
        sdk().loginAuto(loginCallback);
        await(() -> answers.size() == 6);
        assertTrue(sdk().isReady());
    }

    private void answer(String permission, int result) {
        // Completes the next activity started for a result, which is the permission prompt, with
        // one permission name and its grant result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void permissionAskedUnlessGrantedAndDenialRecorded() throws Exception {
        sdk().init(activity);
        IQ1PermissionCallback callback = new IQ1PermissionCallback() {
            public void onGranted(String permission) {
                answers.add("granted " + permission);
            }

            public void onDenied(String permission) {
                answers.add("denied " + permission);
            }
        };
        String phone = Manifest.permission.READ_PHONE_STATE;
        String location = Manifest.permission.ACCESS_COARSE_LOCATION;
        // Phone is granted beforehand, so its request is answered granted without a prompt, and
        // only location needs an answer.
        shadowOf(activity.getApplication()).grantPermissions(phone);
        sdk().requestPermission(phone, callback);
        sdk().requestPermission(location, callback);
        answer(location, PackageManager.PERMISSION_DENIED);
        // A denial is recorded until removeRecord clears it, and a later grant leaves no record.
        assertTrue(sdk().hasRecord(location));
        sdk().removeRecord(location);
        assertFalse(sdk().hasRecord(location));
        sdk().requestPermission(location, callback);
        answer(location, PackageManager.PERMISSION_GRANTED);
        assertFalse(sdk().hasRecord(location));
        // The answers show one callback per request, in request order.
        assertEquals(Arrays.asList("granted " + phone, "denied " + location, "granted " + location), answers);
    }
}
