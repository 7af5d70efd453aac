/*
 * Checks that SdkManager's report calls arrive at /report/9, /report/10, /report/11 and /report/14
 * with the expected fields and MD5 signatures. It also checks that lifecycle calls reach the app
 * reports, the analytics logs and AppLog, and that device ids and the IMEI launch report follow
 * the READ_PHONE_STATE grant. A further test covers several SdkUtils helpers. arrived() waits for
 * a request whose key has a given value, and count() counts such requests.
 */
package com.q1.sdk.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.q1.sdk.SdkTestBase;
import com.q1.sdk.internal.report.AppDataReporter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SdkReportsTest extends SdkTestBase {
    @Test
    public void reportsArriveSignedAndActorInfoKeepsTheRole() throws Exception {
        // With this fingerprint, isInitialized() is true, unlike the default Robolectric Build in
        // the init test.
        ShadowBuild.setFingerprint("generic/sdk"); // an emulator: events say "simulator": 1
        sdk().init(activity);
        assertTrue(sdk().isInitialized());
        String key = SdkUtils.getAppKey();
        sdk().reportEvent(3, 7, "Hero", 10, "u1");
        sdk().reportEventAlt(3, 7, "Hero", 10, "u1");
        sdk().reportEventThird(3, 7, "Hero", 10, "u1");
        sdk().reportEventDetail(3, 7, "Hero", 10, "u1", "quest", "a=1;b=2");
        sdk().reportLog(3, "u1", 8, "Hero2", 11, "phone");
        assertEquals(8, ActorInfo.getActorId());
        sdk().reportLogDetail(3, "u1", 6, "r", "o1", "rm");
        sdk().reportLogFull(3, "u1", 6, "r", "o2", "rm", "USD");
        sdk().logEvent("share", "k=v");
        AppDataReporter.reportCustomEvent("no money");
        // Each call gives one action; reportLog set actor 8, so only its "phone" report has
        // ActorID 8 while the others keep 7.
        for (String action : new String[]{"create", "login", "quest", "phone"}) {
            Map<String, String> r = arrived("/report/10", "Action", action);
            // The signature is the MD5 of the seven fields, each followed by "_", with the app key
            // appended.
            assertEquals(SdkUtils.md5(join(r, "APPID", "MAC", "UUID", "RADID", "RSID", "LoginTime", "ServerID") + key), r.get("Sign"));
            assertEquals(action.equals("phone") ? "8" : "7", r.get("ActorID"));
        }
        JSONObject ext = new JSONObject(arrived("/report/10", "Action", "quest").get("ExtInfo"));
        // The detail string "a=1;b=2" arrives as ExtInfo JSON with string values, plus the
        // simulator flag.
        assertEquals("1", ext.get("a"));
        assertEquals("2", ext.get("b"));
        assertEquals(1, ext.get("simulator"));
        Map<String, String> role = arrived("/report/11", "ActorName", "Hero");
        assertEquals(SdkUtils.md5("1001_3_u1_Hero_10_" + key), role.get("Sign"));
        Map<String, String> pay = arrived("/report/14", "OrderID", "o1");
        assertEquals("CNY", pay.get("CurrencyType"));
        // The 6 passed to reportLogDetail arrives as "600", and the currency defaults to CNY
        // unless reportLogFull passes one.
        assertEquals("600", pay.get("Amount"));
        assertEquals("Hero2", pay.get("ActorName"));
        assertEquals(SdkUtils.md5("1001o1" + key), pay.get("Sign"));
        assertEquals("USD", arrived("/report/14", "OrderID", "o2").get("CurrencyType"));
        assertEquals("v", new JSONObject(arrived("/report/9", "action", "share").get("ExtInfo")).get("k"));
        // The custom event is reported as payError with the latest actor, 8.
        assertEquals("8", arrived("/report/9", "Action", "payError").get("ActorID"));
    }

    @Test
    public void lifecycleReachesReportsAnalyticsAndAppLog() throws Exception {
        sdk().init(activity);
        // Waiting for the Thinking init log makes sure the analytics wrappers are running before
        // the lifecycle calls.
        await(() -> logs("Q1SDK").contains("init ThinkingAnalyticsSDK "));
        sdk().reportStart();
        sdk().onPause2();
        sdk().onResume2();
        sdk().onResume2(); // no pause before it: not reported
        sdk().logEvent("end", null);
        // The "end" event is sent last; the test waits for it before counting the pause and resume
        // reports.
        arrived("/report/9", "action", "end");
        assertEquals(1, count("/report/9", "action", "onPause"));
        assertEquals(1, count("/report/9", "action", "onResume"));
        String sensors = logs("SensorsAnalytics").toString();
        assertTrue(sensors, sensors.contains("on_start") && sensors.contains("on_pause") && sensors.contains("on_resume"));
        // AppLog records both resumes, even though only one onResume report is sent.
        assertTrue(logs("AppLog").toString().matches("(?s).*pause.*resume.*resume.*"));
    }

    @Test
    public void deviceIdsAndTheFirstImeiLaunchReport() throws Exception {
        sdk().init(activity);
        String uuid = sdk().getDeviceInfo();
        // Parsing and printing the id again gives the same string only for a well-formed UUID; a
        // second call returns the same id.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, sdk().getDeviceInfo());
        // Without the phone permission, the IMEI is the MD5 of an empty string.
        assertEquals(SdkUtils.md5(""), sdk().getImei());
        phone("8600", "555");
        sdk().onRequestPermissionsResult2(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting READ_PHONE_STATE sends an adCheck report with the raw IMEI, and getImei() then
        // returns its MD5.
        assertEquals("8600", arrived("/report/9", "action", "adCheck").get("imei1"));
        assertEquals(SdkUtils.md5("8600"), sdk().getImei());
        sdk().logEvent("end", null);
        arrived("/report/9", "action", "end");
        // This test produces exactly one adCheck report.
        assertEquals(1, count("/report/9", "action", "adCheck"));
    }

    @Test
    public void sdkUtilsHelpersWorkAsWritten() throws Exception {
        assertTrue(SdkUtils.isValidAccount("ab"));
        assertFalse(SdkUtils.isValidAccount("a"));
        assertTrue(SdkUtils.isValidTag("$lv:10$"));
        assertFalse(SdkUtils.isValidTag("lv:10"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SdkUtils.md5("abc"));
        assertEquals(0, SdkUtils.parseInt("x"));
        // The locale is empty before init and "en_US" after it.
        assertEquals("", SdkUtils.getLocale());
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            // GMT-03:30 gives "-3", so the half hour is dropped.
            assertEquals("-3", SdkUtils.getTimeZoneOffset());
        } finally {
            TimeZone.setDefault(zone);
        }
        sdk().init(activity);
        assertEquals("en_US", SdkUtils.getLocale());
        assertEquals("1.0", SdkUtils.getAppVersionName());
        assertTrue(SdkUtils.isNetworkAvailable());
        WebView webView = new WebView(activity);
        SdkUtils.appendUserAgent(webView);
        assertTrue(webView.getSettings().getUserAgentString().endsWith("; Q1SDK/1.3.24"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        // Without the permission, the phone number is empty and the device id falls back to
        // ANDROID_ID.
        assertEquals("", SdkUtils.getPhoneNumber());
        assertEquals("a1", SdkUtils.getDeviceId());
        assertEquals("a1", SdkUtils.getAndroidId());
        phone("8600", "555");
        assertTrue(SdkUtils.hasPermission(activity, SdkUtils.Permission.READ_PHONE_STATE));
        assertEquals("555", SdkUtils.getPhoneNumber());
        assertEquals("8600", SdkUtils.getDeviceId());
    }

    private void phone(String imei, String number) {
        // Grants the permission and sets the values the TelephonyManager shadow returns for the
        // IMEI and phone number.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(imei);
        shadowOf(tm).setLine1Number(number);
    }

    private static String join(Map<String, String> r, String... keys) {
        StringBuilder s = new StringBuilder();
        // Every value, including the last, is followed by '_', so the caller can append the key
        // directly.
        for (String k : keys) s.append(r.get(k)).append('_');
        return s.toString();
    }

    private List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) msgs.add(item.msg);
        return msgs;
    }

    private int count(String path, String key, String value) {
        int n = 0;
        for (Map<String, String> r : requests(path)) if (value.equals(r.get(key))) n++;
        return n;
    }

    private Map<String, String> arrived(String path, String key, String value) throws Exception {
        await(() -> count(path, key, value) > 0);
        // Returns the first matching request once count() has seen one.
        for (Map<String, String> r : requests(path)) if (value.equals(r.get(key))) return r;
        return null;
    }
}
