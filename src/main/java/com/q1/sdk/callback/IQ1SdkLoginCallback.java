/*
 * Login result for the game: user id and token on success, code and message on failure.
 */
package com.q1.sdk.callback;

public interface IQ1SdkLoginCallback {
    void onLoginSuccess(String userId, String token);

    void onLoginFailed(int code, String msg);
}
