package com.q1.sdk.storage;

/**
 * Persisted flag: true until the first IMEI read has sent the launch (adCheck) report.
 */
public class AdCheckFlag {
    private static final String KEY = "q1_ad_check_needed";

    public static boolean isNeeded() {
        return SpHelper.getBoolean(KEY, true);
    }

    public static void setNeeded(boolean needed) {
        SpHelper.putBoolean(KEY, needed);
    }
}
