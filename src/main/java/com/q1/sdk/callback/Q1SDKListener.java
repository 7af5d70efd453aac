/*
 * Listener for SDK change notifications carrying an int code, and for authentication failure.
 */
package com.q1.sdk.callback;

public interface Q1SDKListener {
    void sdkChange(int code);

    void onAuthFail();
}
