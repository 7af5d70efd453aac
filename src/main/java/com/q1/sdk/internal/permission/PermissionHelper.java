package com.q1.sdk.internal.permission;

import android.app.Activity;

import com.q1.sdk.callback.IQ1PermissionCallback;

public class PermissionHelper {
    private static final PermissionHelper INSTANCE = new PermissionHelper();

    public static PermissionHelper getInstance() {
        return INSTANCE;
    }

    public void request(Activity activity, String permission, IQ1PermissionCallback callback) {
    }

    public boolean hasRecord(Activity activity, String permission) {
        return false;
    }

    public void removeRecord(Activity activity, String permission) {
    }
}
