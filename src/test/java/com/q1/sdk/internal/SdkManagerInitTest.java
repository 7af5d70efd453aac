/*
 * Tests SdkManager.init across simulated game starts. An empty Q1_APPID or Q1_APPKEY makes init
 * fail. The launch report sends the OAID, which is cached once the report is accepted. The bank
 * type and code from /api/Config reach Q1SDKListener.sdkChange. start() simulates a new start by
 * calling setUpSdk() and init again while stored preferences remain. The static ConfigAndReports
 * switches steer the server's replies, and @After restores them so the next test starts from
 * defaults.
 */
package com.q1.sdk.internal;

import android.os.Bundle;
import android.provider.Settings;

import com.q1.sdk.SdkTestBase;
import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.storage.SpHelper;
import com.q1.stubs.ConfigAndReports;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SdkManagerInitTest extends SdkTestBase {
    private final List<Integer> codes = new ArrayList<>();

    @After
    public void resetServer() {
        ConfigAndReports.bankType = null;
        ConfigAndReports.bankCode = null;
        ConfigAndReports.configFails = false;
        ConfigAndReports.reportsRefused = false;
    }

    @Test
    public void initWithEmptyAppIdReturnsFalse() {
        Bundle meta = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData;
        // Each empty value makes init return false and leaves no activity set; Q1_APPID is
        // restored so the empty key is tested alone.
        meta.putString("Q1_APPID", "");
        assertFalse(sdk().init(activity));
        assertNull(sdk().getActivity());
        meta.putString("Q1_APPID", "1001");
        meta.putString("Q1_APPKEY", "");
        assertFalse(sdk().init(activity));
        assertNull(sdk().getActivity());
        // After a failed init, lifecycle calls must still run without throwing.
        sdk().onPause2(); // the game's lifecycle goes on after a failed init
        sdk().onResume2();
    }

    @Test
    public void initReportsStartsTheWrappersAndCachesTheOaid() throws Exception {
        setAndroidId("a1");
        assertTrue(sdk().init(activity));
        assertFalse(sdk().isInitialized()); // Robolectric's Build is no emulator
        // The flag is stored once the launch report carrying the OAID is accepted.
        await(() -> SpHelper.getBoolean("q1_had_got_oaid"));
        String oaid = sdk().getOaid();
        assertEquals(oaid, SpHelper.getString("q1_oaid"));
        Map<String, String> launch = report("adCheck");
        assertEquals(oaid, launch.get("oaid"));
        assertEquals(oaid, launch.get("toutiao_oaid"));
        // startNum comes from the onCreate report's ExtInfo and counts starts: 1 here, then 2
        // after the second init.
        assertEquals(1, startNum());
        await(() -> requests("/api/Config").size() == 1);
        await(() -> logged("init ThinkingAnalyticsSDK"));
        // the next start counts 2 and skips the lookup: the new ANDROID_ID gives no new OAID
        setUpSdk();
        setAndroidId("b2");
        assertTrue(sdk().init(activity));
        assertEquals(oaid, sdk().getOaid());
        assertEquals(oaid, SpHelper.getString("q1_oaid"));
        assertEquals(2, startNum());
    }

    @Test
    public void refusedLaunchReportRepeatsTheLookupAtTheNextStart() throws Exception {
        setAndroidId("a1");
        // Refused reports leave q1_had_got_oaid false, so the next start sends adCheck again.
        ConfigAndReports.reportsRefused = true;
        sdk().init(activity);
        assertNotNull(report("adCheck"));
        sdk().logEvent("after", null);
        report("after"); // queued behind the launch report, so that one's result is stored
        assertFalse(SpHelper.getBoolean("q1_had_got_oaid"));
        ConfigAndReports.reportsRefused = false;
        setUpSdk();
        sdk().init(activity);
        assertNotNull(report("adCheck"));
        await(() -> SpHelper.getBoolean("q1_had_got_oaid"));
    }

    @Test
    public void bankTypesAreReportedAndOnlyTheFirstCodeStored() throws Exception {
        ConfigAndReports.bankType = 1;
        start(1);
        // Type 1 gives code 1 to the listener and is stored, so getSdkChange() answers 1 without a
        // new Config request.
        assertEquals(1, (int) codes.get(0));
        assertEquals(1, ConfigUtils.getBankType());
        assertEquals(1, sdk().getSdkChange());
        assertEquals(1, requests("/api/Config").size());
        ConfigAndReports.bankType = 0;
        start(2);
        // Type 0 is passed to the listener, but the stored code stays 1.
        assertEquals(0, (int) codes.get(1));
        assertEquals(1, sdk().getSdkChange());
        ConfigAndReports.bankType = 5; // another type reports the stored code, as an error does
        start(3);
        ConfigAndReports.configFails = true;
        start(4);
        // Both an unknown type and a failed Config request give the stored 1 to the listener.
        assertEquals(1, (int) codes.get(2));
        assertEquals(1, (int) codes.get(3));
    }

    @Test
    public void errorOrEmptyDataFallBackToZero() throws Exception {
        ConfigAndReports.bankType = 5; // with a bank code and no Q1_SDK_CODE nothing is chosen
        ConfigAndReports.bankCode = 7;
        start(0);
        await(() -> ConfigUtils.getBankCode() == 7);
        ConfigAndReports.configFails = true;
        // getSdkChange() first answers 2; once the failing Config reply is handled, the listener
        // gets 0 and the next call answers 0.
        assertEquals(2, sdk().getSdkChange());
        await(() -> codes.size() == 1);
        assertEquals(0, sdk().getSdkChange());
        ConfigAndReports.configFails = false;
        ConfigAndReports.bankType = null;
        ConfigAndReports.bankCode = null;
        // With the server defaults and SDK code -1, the same 2-then-0 pattern occurs, the bank
        // code becomes -1 and the SDK code ends at 0.
        AppInfo.setSdkCode(-1);
        assertEquals(2, sdk().getSdkChange());
        await(() -> codes.size() == 2);
        assertEquals(-1, ConfigUtils.getBankCode());
        assertEquals(0, AppInfo.getSdkCode());
        assertEquals("[0, 0]", codes.toString());
    }

    /**
     * A new start of the game that expects the listener to have got `calls` codes.
     */
    private void start(int calls) throws Exception {
        setUpSdk();
        sdk().setSdkListener(new Q1SDKListener() {
            @Override
            public void sdkChange(int code) {
                codes.add(code);
            }

            @Override
            public void onAuthFail() {
            }
        });
        sdk().init(activity);
        // Waits until the listener has got exactly that many codes in total across starts.
        await(() -> codes.size() == calls);
    }

    private void setAndroidId(String id) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private int startNum() throws Exception {
        return new JSONObject(report("onCreate").get("ExtInfo")).getInt("startNum");
    }

    private boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Q1SDK")) if (item.msg.contains(msg)) return true;
        return false;
    }

    /**
     * The app report with that action, once it arrived.
     */
    private Map<String, String> report(String action) throws Exception {
        // The one-element array lets the lambda pass out the match; the last matching report wins.
        Map<String, String>[] found = new Map[1];
        await(() -> {
            for (Map<String, String> r : requests("/report/9")) if (action.equals(r.get("action"))) found[0] = r;
            return found[0] != null;
        });
        return found[0];
    }
}
