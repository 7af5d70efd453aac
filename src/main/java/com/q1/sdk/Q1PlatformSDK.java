/*
 * Static accessors for the identifiers attached to analytics events, read afresh on every call:
 * pid and the two ad ids from manifest settings, the device id and IMEI hash from SdkUtils.
 */
package com.q1.sdk;

import com.q1.sdk.internal.AppInfo;
import com.q1.sdk.internal.SdkUtils;

/**
 * The platform identifiers that analytics events carry.
 */
public class Q1PlatformSDK {
    public static int pid() {
        return AppInfo.getPid();
    }

    public static String uuid() {
        return SdkUtils.getDeviceIdentity();
    }

    public static String imeiMD5() {
        return SdkUtils.md5(SdkUtils.getImei());
    }

    public static String radid() {
        return AppInfo.getRadid();
    }

    public static String rsid() {
        return AppInfo.getRsid();
    }
}
