/*
 * Payment result for the game: the order id on success, otherwise a code and message.
 */
package com.q1.sdk.callback;

public interface IQ1SdkPayCallback {
    void onPaySuccess(String orderId);

    void onPayFailed(int code, String msg);
}
