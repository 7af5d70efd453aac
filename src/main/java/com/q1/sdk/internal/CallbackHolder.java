/*
 * Single shared holder for the game's login and pay callbacks; setting one replaces the previous
 * one. AutoLoginCallback fetches the login callback when the reply arrives, so a callback set
 * after a request was sent still receives that request's result.
 */
package com.q1.sdk.internal;

import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;

/**
 * Holds the game's current login and pay callbacks.
 */
public class CallbackHolder {
    private static final CallbackHolder INSTANCE = new CallbackHolder();

    private IQ1SdkLoginCallback loginCallback;
    private IQ1SdkPayCallback payCallback;

    public static CallbackHolder getInstance() {
        return INSTANCE;
    }

    public void setCallback(IQ1SdkLoginCallback callback) {
        loginCallback = callback;
    }

    public void setCallback(IQ1SdkPayCallback callback) {
        payCallback = callback;
    }

    public IQ1SdkLoginCallback getLoginCallback() {
        return loginCallback;
    }

    public IQ1SdkPayCallback getPayCallback() {
        return payCallback;
    }

    /**
     * Afterwards both getters return null; AutoLoginCallback checks for null and skips the game's
     * callback.
     */
    public void clear() {
        loginCallback = null;
        payCallback = null;
    }
}
