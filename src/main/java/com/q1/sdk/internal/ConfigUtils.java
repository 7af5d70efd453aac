/*
 * Persists two fields of a config reply to shared preferences and reads them back. A reply without
 * a data object, or a data object missing a field, stores -1 for that field.
 */
package com.q1.sdk.internal;

import com.q1.sdk.storage.SpHelper;

import org.json.JSONObject;

/**
 * Keeps data.bankType and data.bankCode of the last config reply; -1 when absent.
 */
public class ConfigUtils {
    private static final String KEY_BANK_TYPE = "q1_bank_type";
    private static final String KEY_BANK_CODE = "q1_bank_code";

    public static void saveConfig(JSONObject result) {
        JSONObject data = result.optJSONObject("data");
        // Both keys are rewritten on each save, so an older value never survives a reply that
        // lacks it.
        SpHelper.putInt(KEY_BANK_TYPE, data == null ? -1 : data.optInt("bankType", -1));
        SpHelper.putInt(KEY_BANK_CODE, data == null ? -1 : data.optInt("bankCode", -1));
    }

    public static int getBankType() {
        return SpHelper.getInt(KEY_BANK_TYPE, -1);
    }

    public static int getBankCode() {
        return SpHelper.getInt(KEY_BANK_CODE, -1);
    }
}
