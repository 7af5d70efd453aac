/*
 * Stand-in for the platform's billing service (PayOrderConfirm: unpaid until markPaid) and its
 * real-name check (IdAuth: marks the account of the token verified in AccountActions), answered by
 * the stand-in server in PlatformServer. Not part of the SDK's jar.
 */
package com.q1.stubs;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PayActions {
    private static final Set<String> paidOrders = new HashSet<>();

    /**
     * Marks an order paid, as the payment provider's notice to the billing service would.
     */
    public static synchronized void markPaid(String orderId) {
        paidOrders.add(orderId);
    }

    private static synchronized boolean isPaid(String orderId) {
        return paidOrders.contains(orderId);
    }

    /**
     * The reply to a billing or ID-check action, or null when the action is not one of these.
     */
    static String answer(String action, Map<String, String> params) throws Exception {
        if ("PayOrderConfirm".equals(action)) {
            String orderId = params.get("OrderID");
            JSONObject data = new JSONObject().put("OrderID", orderId).put("Amount", params.get("Amount"));
            return isPaid(orderId) ? PlatformServer.reply(1, "支付成功", data)
                    : PlatformServer.reply(0, "订单未支付", data);
        }
        if ("IdAuth".equals(action)) {
            String name = params.get("RealName");
            String idNumber = params.get("IDCard");
            if (name == null || name.isEmpty() || idNumber == null || !idNumber.matches("\\d{17}[\\dXx]")) {
                return PlatformServer.reply(0, "姓名或身份证号有误", null);
            }
            return AccountActions.verify(params.get("Token")) ? PlatformServer.reply(1, "认证成功", null)
                    : PlatformServer.reply(0, "请先登录", null);
        }
        return null;
    }
}
