/*
 * Part of the stand-in for the platform's server (PlatformServer): the Config action, whose data
 * comes from the settable fields below, and a report endpoint that can be told to refuse. Not
 * part of the SDK's jar.
 */
package com.q1.stubs;

import java.io.IOException;

import org.json.JSONObject;

public class ConfigAndReports {
    /**
     * data.bankType and data.bankCode of the Config reply; null leaves the field out, so both null
     * give an empty data.
     */
    public static volatile Integer bankType;
    public static volatile Integer bankCode;
    /**
     * True: Config fails without a JSON reply (HTTP 404).
     */
    public static volatile boolean configFails;
    /**
     * True: every report is refused (code 0).
     */
    public static volatile boolean reportsRefused;

    /**
     * The reply, or null when the request is not Config nor a refused report.
     */
    static String answer(String path) throws Exception {
        if (path.startsWith("/report/") && reportsRefused) return PlatformServer.reply(0, "refused", null);
        if (!path.endsWith("/Config")) return null;
        if (configFails) throw new IOException("config is down");
        JSONObject data = new JSONObject();
        data.putOpt("bankType", bankType);
        data.putOpt("bankCode", bankCode);
        return PlatformServer.reply(1, "ok", data);
    }
}
