/*
 * Outcome of an ID authentication: success, or failure with a code and message.
 */
package com.q1.sdk.callback;

public interface IQ1IDAuthCallback {
    void onAuthSuccess();

    void onAuthFailed(int code, String msg);
}
