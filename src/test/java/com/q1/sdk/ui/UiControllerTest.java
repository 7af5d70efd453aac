package com.q1.sdk.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.q1.sdk.R;
import com.q1.sdk.SdkTestBase;
import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.internal.SdkManager;
import com.q1.sdk.internal.SdkUtils;
import com.q1.stubs.PayActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UiControllerTest extends SdkTestBase {
    private final List<String> answers = new ArrayList<>();

    /** The open screen once it shows the layout with this view. */
    private Dialog screen(final int viewId) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    private final IQ1SdkPayCallback payCallback = new IQ1SdkPayCallback() {
        public void onPaySuccess(String orderId) {
            answers.add("paid " + orderId);
        }

        public void onPayFailed(int code, String msg) {
            answers.add(code + " " + msg);
        }
    };

    @Test
    public void payScreenConfirmsTheOrderUnpaidThenPaid() throws Exception {
        sdk().init(activity);
        String order = "o" + System.nanoTime();
        sdk().pay(3, 7, "acc", 6, "role", order, "gems", payCallback);
        Dialog pay = screen(R.id.q1_pay_money);
        assertEquals("支付金额：6 元", text(pay, R.id.q1_pay_money));
        pay.findViewById(R.id.q1_iv_weixin).performClick();
        await(() -> answers.size() == 1);
        assertEquals("0 订单未支付", answers.get(0));
        assertFalse(pay.isShowing());
        await(() -> requests("/report/9").stream().anyMatch(r -> "payError".equals(r.get("Action"))));
        Map<String, String> confirm = requests("/api/PayOrderConfirm").get(0);
        assertEquals(order, confirm.get("OrderID"));
        assertEquals("1", confirm.get("PayType"));
        assertEquals("7", confirm.get("ActorID"));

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
        sdk().showMessage("");
        sdk().showMessage("你好");
        await(() -> "你好".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());
        SdkUtils.showToast(R.string.q1_hint_network);
        assertEquals("网络不通，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals("切换账号", sdk().getString2(R.string.Q1_SwitchAccount));
    }

    private void answer(String permission, int result) {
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
        shadowOf(activity.getApplication()).grantPermissions(phone);
        sdk().requestPermission(phone, callback);
        sdk().requestPermission(location, callback);
        answer(location, PackageManager.PERMISSION_DENIED);
        assertTrue(sdk().hasRecord(location));
        sdk().removeRecord(location);
        assertFalse(sdk().hasRecord(location));
        sdk().requestPermission(location, callback);
        answer(location, PackageManager.PERMISSION_GRANTED);
        assertFalse(sdk().hasRecord(location));
        assertEquals(Arrays.asList("granted " + phone, "denied " + location, "granted " + location), answers);
    }
}
