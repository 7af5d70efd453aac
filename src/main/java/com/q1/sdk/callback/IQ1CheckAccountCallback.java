/*
 * Answer to an account-existence check: a boolean result, or an error code with a message.
 */
package com.q1.sdk.callback;

public interface IQ1CheckAccountCallback {
    void onResult(boolean exists);

    void onError(int code, String msg);
}
