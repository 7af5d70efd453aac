package com.q1.sdk.callback;

/**
 * code 1 means yes or done.
 */
public interface IQ1CheckCallback {
    void onResult(int code, String msg);
}
