package com.q1.sdk.internal;

import android.content.Context;

/**
 * Looks resources up by name, "" when there is none.
 */
public class ResourceUtils {
    public static String getString(String name) {
        Context context = SdkManager.getInstance().getAppContext();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
