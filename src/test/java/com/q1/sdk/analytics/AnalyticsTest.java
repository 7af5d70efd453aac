/*
 * Calls both analytics wrappers as a game would after SDK init. play() sends login, level and VIP
 * changes, role creation, pay, a rename, a malformed event and a custom event, lifecycle()
 * triggers start, pause and resume, and profiles() changes user properties. events() flattens the
 * posted batches into one map, keyed by event name and by one "type.key=value" entry per property.
 * awaitEvents() waits for a list of those keys, and check() compares values as strings.
 */
package com.q1.sdk.analytics;

import com.q1.sdk.SdkTestBase;
import com.q1.sdk.analytics.sensors.SensorsAnalytics;
import com.q1.sdk.analytics.thinking.ThinkingAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Both analytics wrappers called as a game calls them, seen at the stand-in server: Sensors
 * through the real SDK (/sa), Thinking through its stand-in (/ta).
 */
public class AnalyticsTest extends SdkTestBase {
    /**
     * PID and area_id here are overwritten by the wrapper's common properties (checkCustom expects
     * 12 and 100), while k passes through.
     */
    private static final String CUSTOM = "{\"PID\":99,\"area_id\":1,\"k\":\"v\"}";

    @Test
    public void sensorsEventsCarryTheWrappersProperties() throws Exception {
        initSdk();
        play(SensorsAnalytics.getInstance());
        lifecycle();
        Map<String, JSONObject> e = awaitEvents("/sa", "login", "levelup", "vip_levelup", "create_role",
                "update_name", "custom", "on_start", "on_pause", "on_resume", "profile_set_once.first_user=user",
                "profile_increment.total_pay=30", "profile_increment.total_pay=20", "profile_increment.total_login=1",
                "profile_set.latest_level=8", "profile_set.latest_vip_level=2", "profile_set.latest_role_name=hero2");
        // distinct_id joins 1001, the area 100 and login's first argument 3; Thinking's
        // #account_id below has the role id 5001 as its last part instead.
        check(e.get("login"), "distinct_id", "1001_100_3", "role_name", "hero", "role_id", 5001, "role_level", 7);
        check(e.get("levelup"), "old_level", 7, "current_level", 8, "PID", 12, "area_id", 100);
        // Level-up events carry neither role_name nor report_is_first.
        assertFalse(props(e.get("levelup")).has("role_name") || props(e.get("levelup")).has("report_is_first"));
        check(e.get("vip_levelup"), "old_vip_level", 0, "current_vip_level", 2, "role_id", 5001);
        check(e.get("profile_set_once.first_user=user"), "first_server_name", "s3", "first_game_id", 1001, "first_rsid", "400");
        check(e.get("update_name"), "old_role_name", "hero", "new_role_name", "hero2");
        check(e.get("on_start"), "PID", 12, "isFirst", true);
        checkIdentity(e, "login", "create_role", "on_start", "on_pause", "on_resume");
        checkCustom(e);
    }

    @Test
    public void sensorsProfilesAndSuperProperties() throws Exception {
        initSdk();
        SensorsAnalytics sa = SensorsAnalytics.getInstance();
        profiles(sa);
        sa.setProfileOnceFromJson("{\"first_map\":\"m1\"}");
        // One SDK instance per test's Application, each taking queued work on its own thread: await each step.
        sa.registerSuperProperties("{\"channel\":\"c9\"}");
        await(() -> SensorsDataAPI.sharedInstance().getSuperProperties().has("channel"));
        sa.trackEventWithProperties("with_super", "{}");
        awaitEvents("/sa", "with_super");
        sa.clearSuperProperties();
        await(() -> SensorsDataAPI.sharedInstance().getSuperProperties().length() == 0);
        sa.trackEventWithProperties("without_super", "{}");
        checkSuper(awaitEvents("/sa", "profile_increment.coins=5", "profile_set_once.first_coin=gold",
                "profile_set.title=king", "profile_append.tags=[\"brave\"]", "profile_set_once.first_map=m1",
                "profile_set.rank=3", "with_super", "without_super"));
    }

    @Test
    public void thinkingEventsCarryTheWrappersProperties() throws Exception {
        initSdk();
        play(ThinkingAnalytics.getInstance());
        lifecycle();
        Map<String, JSONObject> e = awaitEvents("/ta", "login", "levelup", "vip_levelup", "create_role",
                "update_name", "custom", "on_start", "on_pause", "on_resume", "user_setOnce.first_user=user",
                "user_add.total_pay=30", "user_add.total_pay=20", "user_add.total_login=1", "user_set.latest_level=8",
                "user_set.latest_vip_level=2", "user_set.latest_role_name=hero2");
        assertEquals("thinking-demo", requests("/ta").get(0).get("app_id"));
        check(e.get("login"), "#account_id", "1001_100_5001", "role_name", "hero", "role_vip_level", 1, "PID", 12);
        check(e.get("levelup"), "old_level", 7, "current_level", 8, "role_id", 5001, "area_id", 100);
        check(e.get("vip_levelup"), "old_vip_level", 0, "current_vip_level", 2);
        check(e.get("user_setOnce.first_user=user"), "first_server_name", "s3", "first_game_id", 1001, "first_radid", "300");
        check(e.get("update_name"), "old_role_name", "hero", "new_role_name", "hero2", "role_level", 7);
        // Thinking's start event uses the lowercase key "pid" where Sensors has "PID".
        check(e.get("on_start"), "pid", 12, "isFirst", true);
        checkIdentity(e, "login", "create_role", "on_start", "on_pause", "on_resume");
        checkCustom(e);
    }

    @Test
    public void thinkingUserAndSuperProperties() throws Exception {
        initSdk();
        ThinkingAnalytics ta = ThinkingAnalytics.getInstance();
        profiles(ta);
        ta.trackEventWithProperties("with_super", "{}");
        ta.clearSuperProperties();
        ta.trackEventWithProperties("without_super", "{}");
        checkSuper(awaitEvents("/ta", "user_set.title=king", "user_add.coins=5", "user_set.rank=3",
                "user_setOnce.first_map=m1", "user_setOnce.first_coin=gold", "with_super", "without_super"));
    }

    @Test
    public void guardedCallsDoNothingBeforeInit() throws Exception {
        initSdk();
        SensorsAnalytics sa = SensorsAnalytics.getInstance();
        ThinkingAnalytics ta = ThinkingAnalytics.getInstance();
        // Turning enabled off after init makes every wrapper call behave as before init: no event
        // is sent and "init first ..." is logged.
        field(sa, "enabled", false);
        field(ta, "enabled", false);
        // Sensors events tracked during initSdk are older than this time, so events() drops them.
        long since = System.currentTimeMillis();
        play(sa);
        profiles(sa);
        play(ta);
        profiles(ta);
        ta.clearSuperProperties();
        lifecycle();
        // No event is expected here, so await cannot be used; the test flushes and then waits a
        // fixed second instead.
        SensorsDataAPI.sharedInstance().flush();
        Thread.sleep(1000);
        assertTrue(events("/sa", since).isEmpty() && events("/ta", since).isEmpty());
        boolean logged = false;
        // The loop does not stop early; |= keeps true once any entry matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Q1SDK")) logged |= item.msg.equals("init first ...");
        assertTrue(logged);
    }

    private static void play(SensorsAnalytics sa) {
        sa.login(3, 5001, "hero", 7, 1, 100);
        sa.levelUp(8);
        sa.vipLevelUp(2);
        sa.createRole(3, "s3", 5001, "hero", 7, 0, 30, 42, "user");
        sa.updateTotalPay(20);
        sa.updateName("hero2");
        // The malformed JSON "{" must not produce an event; awaitEvents() asserts that "bad" never
        // arrives.
        sa.trackEventWithProperties("bad", "{");
        sa.trackEventWithProperties("custom", CUSTOM);
    }

    private static void play(ThinkingAnalytics ta) {
        ta.login(3, 5001, "hero", 7, 1, 100);
        ta.levelUp(8);
        ta.vipLevelUp(2);
        ta.createRole(3, "s3", 5001, "hero", 7, 0, 30, 42, "user");
        ta.updateTotalPay(20);
        ta.updateName("hero2");
        ta.trackEventWithProperties("bad", "{");
        ta.trackEventWithProperties("custom", CUSTOM);
    }

    private static void profiles(SensorsAnalytics sa) {
        sa.incrementProfile("coins", 5);
        sa.setProfileOnce("first_coin", "gold");
        sa.setProfile("title", "king");
        sa.appendProfile("tags", "brave");
        sa.setProfileFromJson("{\"rank\":3}");
    }

    private static void profiles(ThinkingAnalytics ta) {
        ta.setUserProperties("{\"title\":\"king\"}");
        ta.incrementUserProperty("coins", 5);
        ta.setUserProperty("rank", 3);
        ta.setOnceUserProperties("{\"first_map\":\"m1\"}");
        ta.setOnceUserProperty("first_coin", "gold");
        ta.setSuperProperties("{\"channel\":\"c9\"}");
    }

    /** Inits the SDK, waits for its background init of both wrappers and reports a role. */
    private void initSdk() throws Exception {
        // Clearing these first makes the await below wait for this init's background start of both
        // wrappers, not for state left from an earlier test.
        field(SensorsAnalytics.getInstance(), "enabled", false);
        // The cast makes the varargs array hold one null, so field() writes null instead of only
        // reading.
        field(ThinkingAnalytics.getInstance(), "sdk", (Object) null);
        sdk().init(activity);
        await(() -> (Boolean) field(SensorsAnalytics.getInstance(), "enabled")
                && field(ThinkingAnalytics.getInstance(), "sdk") != null);
        // The reported role (5001, "hero", level 7) is what later events carry as role_id and
        // role_level.
        sdk().reportLog(3, "acct", 5001, "hero", 7, "");
    }

    private void lifecycle() {
        sdk().reportStart();
        sdk().onPause2();
        sdk().onResume2();
    }

    /**
     * The events posted to path in this test (Sensors': tracked since the given time) by event name,
     * and a profile change by "type.property=value" for each of its properties.
     */
    private Map<String, JSONObject> events(String path, long since) throws Exception {
        Map<String, JSONObject> found = new HashMap<>();
        for (Map<String, String> request : requests(path)) {
            JSONArray list = new JSONArray(request.get("events"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject event = list.getJSONObject(i);
                // An event without a "time" field takes since as its default and is never skipped.
                if (event.optLong("time", since) < since) continue;
                // Sensors puts the name and type in "event" and "type", Thinking in "#event_name"
                // and "#type". For example, a Sensors profile_increment of total_pay 30 adds the
                // key "profile_increment.total_pay=30". A later event with the same key replaces
                // the earlier one.
                String name = event.optString("event", event.optString("#event_name"));
                if (!name.isEmpty()) found.put(name, event);
                String type = event.optString("type", event.optString("#type"));
                for (Iterator<String> k = props(event).keys(); k.hasNext(); ) {
                    String key = k.next();
                    found.put(type + "." + key + "=" + props(event).get(key), event);
                }
            }
        }
        return found;
    }

    /** Flushes the Sensors queue until all keys are in. */
    private Map<String, JSONObject> awaitEvents(String path, String... keys) throws Exception {
        await(() -> {
            // Flushing on each poll makes Sensors send its queued events instead of waiting for
            // its own schedule.
            SensorsDataAPI.sharedInstance().flush();
            return events(path, 0).keySet().containsAll(Arrays.asList(keys));
        });
        assertFalse(events(path, 0).containsKey("bad"));
        return events(path, 0);
    }

    private static JSONObject props(JSONObject event) throws Exception {
        return event.getJSONObject("properties");
    }

    /** Each key's value, in the event's properties or else in the event itself. */
    private static void check(JSONObject event, Object... keyValues) throws Exception {
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            // Keys such as distinct_id or #account_id sit at the event's top level, not in
            // properties. String.valueOf lets 12 match either 12 or "12".
            Object value = props(event).has(key) ? props(event).get(key) : event.opt(key);
            assertEquals(key, String.valueOf(keyValues[i + 1]), String.valueOf(value));
        }
    }

    private void checkIdentity(Map<String, JSONObject> e, String... names) throws Exception {
        for (String name : names) {
            check(e.get(name), "uuid", sdk().getDeviceInfo(), "imei_idfa", sdk().getImei(), "radid", "300", "rsid", "400");
        }
    }

    /** Common properties override the caller's keys; role values come from the reported role. */
    private static void checkCustom(Map<String, JSONObject> e) throws Exception {
        check(e.get("custom"), "PID", 12, "area_id", 100, "k", "v", "role_id", 5001, "role_level", 7);
    }

    private static void checkSuper(Map<String, JSONObject> e) throws Exception {
        check(e.get("with_super"), "channel", "c9");
        assertFalse(props(e.get("without_super")).has("channel"));
    }

    private static Object field(Object target, String name, Object... value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // With no value given, the call only reads; otherwise it sets value[0] and returns the
        // field's new value.
        if (value.length > 0) field.set(target, value[0]);
        return field.get(target);
    }
}
