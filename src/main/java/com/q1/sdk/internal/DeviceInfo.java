/*
 * Collects device identity. collect reads and caches the IMEI, then builds a name-based UUID from
 * ANDROID_ID, brand, model and board, so the same device gives the same UUID on every run. getImei
 * returns "" until collect has run.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The device's identifiers: a stable name-based UUID of them, and the IMEI where permitted.
 */
public class DeviceInfo {
    private final Context context;
    private String imei = "";

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public UUID collect() {
        imei = readImei();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Underscores join the parts; a null ANDROID_ID becomes the text "null" and still yields a
        // UUID.
        String name = androidId + "_" + Build.BRAND + "_" + Build.MODEL + "_" + Build.BOARD;
        return UUID.nameUUIDFromBytes(name.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Empty without READ_PHONE_STATE or when the device has none.
     */
    public String getImei() {
        return imei;
    }

    private String readImei() {
        if (!SdkUtils.hasPermission(context, SdkUtils.Permission.READ_PHONE_STATE)) return "";
        try {
            // A SecurityException from getDeviceId is caught and treated the same as having no
            // IMEI.
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }
}
