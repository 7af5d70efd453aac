/*
 * Outcome of a single runtime permission request, naming the permission either way.
 */
package com.q1.sdk.callback;

public interface IQ1PermissionCallback {
    void onGranted(String permission);

    void onDenied(String permission);
}
