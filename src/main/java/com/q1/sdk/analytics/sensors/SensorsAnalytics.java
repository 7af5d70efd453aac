/*
 * Forwards game events and player profile updates to the Sensors Data SDK through a process-wide
 * singleton. init must run first: it creates the SDK's shared instance with the configured server
 * URL, turns on app start and end auto-tracking, and sets the enabled flag. Most public methods
 * check that flag and return early while it is false; registerSuperProperties and
 * setProfileOnceFromJson skip the check, and updateName and onResume rely on the checks inside the
 * helpers they call. Event methods combine buildCommonProperties with event-specific fields and
 * send them through trackEvent, while profile methods call profileSet, profileSetOnce,
 * profileIncrement or profileAppend directly. Most failures are caught and logged rather than
 * thrown.
 */
package com.q1.sdk.analytics.sensors;

import android.content.Context;
import android.util.Log;

import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.analytics.common.AppConfig;
import com.q1.sdk.analytics.common.PlayerInfo;
import com.q1.sdk.analytics.common.TimeUtil;
import com.q1.sdk.internal.AppInfo;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.SdkUtils;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorsAnalytics {

    private static final String TAG = SensorsAnalytics.class.getSimpleName();

    /**
     * Written only by init. It stays false until init finds both SDK classes and getSdk returns an
     * instance, so any call made before init sends nothing.
     */
    private boolean enabled = false;
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile SensorsAnalytics instance = null;

    private SensorsAnalytics() {

    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static SensorsAnalytics getInstance() {
        if (instance == null) {
            synchronized (SensorsAnalytics.class) {
                if (instance == null) {
                    instance = new SensorsAnalytics();
                }
            }
        }
        return instance;
    }


    /**
     * Shared sender for the events built in this class. Any exception, including a
     * NullPointerException when getSdk returns null, is logged by event name and swallowed, so
     * tracking never fails the caller.
     */
    private void trackEvent(String eventName, JSONObject properties) {
        if (!enabled) {
            return;
        }
        try {
            getSdk().track(eventName, properties);
            Log.d(TAG, "eventName: " + eventName);
            Log.d(TAG, "properties: " + properties.toString());
        } catch (Exception e) {
            Log.d(TAG, "track:" + eventName + " Exception");
        }
    }

    /**
     * Returns null when the reflective lookup of sharedInstance or the call itself throws, so
     * every caller has to cope with a null result.
     */
    private SensorsDataAPI getSdk() {
        SensorsDataAPI api = null;
        try {
            SensorsDataAPI.class.getMethod("sharedInstance");
            api = SensorsDataAPI.sharedInstance();
        } catch (Exception e) {
            // SDK not available
        }
        return api;
    }

    /**
     * Starts from PID and a fixed area_id of 100, then copies in every PlayerInfo role property,
     * so a role property with either key overwrites the default. Example: role properties
     * {role_name: "Ann", report_is_first: true, level: 5} become {PID: <pid>, area_id: 100, level:
     * 5} after the two removals below.
     */
    private Map<String, Object> buildCommonProperties() {
        Map<String, Object> prop = new HashMap<String, Object>();
        Map<String, Object> pinfo = PlayerInfo.getRoleProperties();
        prop.put("PID", AppInfo.getPid());
        prop.put("area_id", 100);
        for (String key : pinfo.keySet()) {
            prop.put(key, pinfo.get(key));
        }
        prop.remove("role_name");
        prop.remove("report_is_first");
        return prop;
    }

    /**
     * 等级提升事件(levelup)(神策)
     *
     * @param level 当前等级
     */
    public void levelUp(int level) {
        if (!enabled) {
            return;
        }
        try {
            // The old level is whatever PlayerInfo holds at call time and the new one is the
            // argument. With PlayerInfo at level 9, levelUp(10) sends old_level 9 and
            // current_level 10.
            int oldLevel = PlayerInfo.getLevel();
            Map<String, Object> prop = buildCommonProperties();
            JSONObject properties = new JSONObject(prop);
            properties.put("old_level", oldLevel);
            properties.put("current_level", level);

            // The event goes out before the profile update. A later exception stops only the
            // profile write and is logged below.
            trackEvent("levelup", properties);

            JSONObject profile = new JSONObject();
            profile.put("latest_level", level);
            getSdk().profileSet(profile);

            SdkLog.debug("profileSet " + profile.toString());
        } catch (Exception e) {
            Log.d(TAG, "levelUp: Exception");
        }
    }

    /**
     * 角色登录(login)(神策)
     *
     * @param serverCode 登录区服
     * @param roleCode   游戏内角色ID
     * @param roleName   游戏内角色名
     * @param level      角色等级
     * @param vipLevel   角色vip等级
     * @param power      角色战力
     */
    public void login(final int serverCode, final int roleCode, final String roleName,
                      final int level, final int vipLevel, final int power) {
        if (!enabled) {
            return;
        }
        try {
            // The login id is gameId_100_serverCode, so game 7 on server 3 gives "7_100_3". login
            // runs before the event is tracked.
            String accountId = AppInfo.getGameId() + "_" + 100 + "_" + serverCode;
            getSdk().login(accountId);

            Map<String, Object> prop = buildCommonProperties();
            JSONObject properties = new JSONObject(prop);
            // role_name is added back here because buildCommonProperties strips it.
            properties.put("role_name", roleName);
            properties.put("uuid", Q1PlatformSDK.uuid());
            properties.put("imei_idfa", Q1PlatformSDK.imeiMD5());
            properties.put("radid", Q1PlatformSDK.radid());
            properties.put("rsid", Q1PlatformSDK.rsid());
            trackEvent("login", properties);

            JSONObject profile = new JSONObject();
            profile.put("latest_role_name", roleName);
            profile.put("latest_level", level);
            profile.put("latest_vip_level", vipLevel);
            profile.put("latest_login_time", TimeUtil.currentTime());
            profile.put("latest_uuid", SdkUtils.getDeviceIdentity());
            profile.put("latest_imei_idfa", SdkUtils.md5(SdkUtils.getImei()));
            getSdk().profileSet(profile);
            SdkLog.debug("profileSet " + profile.toString());

            // Adds 1 to the total_login profile counter. It is reached only when none of the steps
            // above threw.
            getSdk().profileIncrement("total_login", 1);
        } catch (Exception e) {
            Log.d(TAG, "login: Exception");
        }
    }

    /**
     * 创角时设置首次创角相关用户属性(神策)
     *
     * @param roleId 游戏内角色ID
     */
    public void createRole(int serverId, String serverName,
                           int roleId, String roleName, int level, int vipLevel,
                           int totalPay, int userId,
                           String userName) {
        // Unlike the other methods, this one logs an error when it is called before init succeeds.
        if (!enabled) {
            SdkLog.error("init first ...");
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("first_pid", AppInfo.getPid());
            properties.put("first_pid_name", AppInfo.getPidName());
            properties.put("first_server_id", serverId);
            properties.put("first_server_name", serverName);
            properties.put("first_role_id", roleId);
            properties.put("first_create_time", TimeUtil.currentTime());
            properties.put("first_area_id", 100);
            properties.put("first_user_id", userId);
            properties.put("first_user", userName);
            properties.put("first_game_id", AppInfo.getGameId());
            properties.put("first_radid", AppInfo.getRadid());
            properties.put("first_rsid", AppInfo.getRsid());

            // profileSetOnce does not overwrite values that are already set, so these first_*
            // fields keep the data of the earliest role created.
            getSdk().profileSetOnce(properties);

            SdkLog.debug("setOnceUserProperties " + properties.toString());

            // Adds totalPay to total_pay through incrementProfile. The int amount is widened to
            // long.
            updateTotalPay(totalPay);

            Map<String, Object> prop = buildCommonProperties();
            JSONObject createRoleProperties = new JSONObject(prop);
            createRoleProperties.put("create_time", TimeUtil.currentTime());
            createRoleProperties.put("uuid", SdkUtils.getDeviceIdentity());
            createRoleProperties.put("imei_idfa", Q1PlatformSDK.imeiMD5());
            createRoleProperties.put("radid", Q1PlatformSDK.radid());
            createRoleProperties.put("rsid", Q1PlatformSDK.rsid());
            trackEvent("create_role", createRoleProperties);
        } catch (Exception e) {
            Log.d(TAG, "createRole: Exception");
        }
    }

    /**
     * 充值成功时更新用户总充值金额(神策)
     *
     * @param revenue 充值金额
     */
    public void updateTotalPay(long revenue) {
        // Delegates to incrementProfile, which performs the enabled check. A negative revenue
        // lowers the total.
        incrementProfile("total_pay", revenue);
    }

    public void init(Context context) {
        try {
            // A ClassNotFoundException from either lookup lands in the catch and leaves enabled
            // false.
            Class.forName("com.sensorsdata.analytics.android.sdk.SensorsDataAPI");
            Class.forName("com.sensorsdata.analytics.android.sdk.SAConfigOptions");
            SensorsDataAPI.sharedInstance(context, new SAConfigOptions(AppConfig.getSensorsServerUrl()));

            // Only app start and app end auto-tracking are enabled. No other auto-track types are
            // added.
            List<SensorsDataAPI.AutoTrackEventType> eventTypeList = new ArrayList<>();
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_START);
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_END);

            // enabled becomes true only when the shared instance can be fetched back through
            // getSdk.
            if (getSdk() == null) {
                enabled = false;
            } else {
                getSdk().enableAutoTrack(eventTypeList);
                enabled = true;
            }
        } catch (Exception e) {
            SdkLog.debug("没有集成神策");
            enabled = false;
        }
    }

    /**
     * 游戏内修改角色名(神策)
     *
     * @param roleName 修改后的角色名
     */
    public void updateName(String roleName) {
        try {
            // There is no enabled check here: setProfile and trackEvent each return early when
            // disabled. The profile is updated before the event, and the old name is read from
            // PlayerInfo at call time. This event carries no common properties.
            setProfile("latest_role_name", roleName);
            JSONObject properties = new JSONObject();
            properties.put("old_role_name", PlayerInfo.getRoleName());
            properties.put("new_role_name", roleName);
            trackEvent("update_name", properties);
        } catch (Exception e) {
            Log.d(TAG, "updateName: Exception");
        }
    }

    /**
     * 为某一用户属性累加数值类型的属性值(神策)
     */
    public void incrementProfile(String property, long propertyValue) {
        if (!enabled) {
            return;
        }
        try {
            // Exceptions from the SDK are printed and not rethrown. This also holds for the other
            // profile helpers below.
            getSdk().profileIncrement(property, propertyValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 首次设置某一用户属性(神策)
     */
    public void setProfileOnce(String property, Object propertyValue) {
        if (!enabled) {
            return;
        }
        try {
            getSdk().profileSetOnce(property, propertyValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通用事件自定义属性接口(神策)
     * 该接口只在神策添加数据,properties的类型是JSONObject的String
     *
     * @param name       自定义事件名称
     * @param properties 自定义属性
     */
    public void trackEventWithProperties(String name, String properties) {
        if (!enabled) {
            return;
        }
        try {
            // properties must be a JSON object string. A parse error is caught below, and nothing
            // is sent.
            JSONObject prop = new JSONObject(properties);
            Map<String, Object> commProp = buildCommonProperties();
            // Common properties are copied in after the caller's, so a caller key such as PID or
            // area_id is overwritten.
            for (String key : commProp.keySet()) {
                prop.put(key, commProp.get(key));
            }
            trackEvent(name, prop);
        } catch (Exception e) {
            Log.d(TAG, "track:" + name + " Exception");
        }
    }

    public void clearSuperProperties() {
        if (!enabled) {
            return;
        }
        // Not wrapped in try, so any exception here reaches the caller.
        getSdk().clearSuperProperties();
    }

    /**
     * Vip等级提升(vip_levelup)(神策)
     *
     * @param vipLevel 当前vip等级
     */
    public void vipLevelUp(int vipLevel) {
        if (!enabled) {
            return;
        }
        try {
            // The old value is read from PlayerInfo at call time. With PlayerInfo at VIP 2,
            // vipLevelUp(3) sends old_vip_level 2 and current_vip_level 3.
            int oldVipLevel = PlayerInfo.getVipLevel();
            Map<String, Object> prop = buildCommonProperties();
            JSONObject properties = new JSONObject(prop);
            properties.put("old_vip_level", oldVipLevel);
            properties.put("current_vip_level", vipLevel);

            trackEvent("vip_levelup", properties);


            JSONObject profile = new JSONObject();
            profile.put("latest_vip_level", vipLevel);
            getSdk().profileSet(profile);
        } catch (Exception e) {
            Log.d(TAG, "vipLevelUp: Exception");
        }
    }

    /**
     * 为用户申明一些公共属性(神策)
     */
    public void registerSuperProperties(String superProperties) {
        try {
            // Runs whether or not init succeeded. Invalid JSON or a missing SDK instance ends in
            // the catch.
            getSdk().registerSuperProperties(new JSONObject(superProperties));
        } catch (Exception e) {
            Log.d(TAG, "registerSuperProperties: Exception");
        }
    }

    /**
     * 设置某一用户属性为指定值(神策)
     */
    public void setProfile(String property, Object propertyValue) {
        if (!enabled) {
            return;
        }
        try {
            getSdk().profileSet(property, propertyValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 为用户的一个或者多个集合属性追加一个或者多个元素(神策)
     */
    public void appendProfile(String property, String propertyValue) {
        if (!enabled) {
            return;
        }
        try {
            // Appends propertyValue to the collection profile property named by property.
            getSdk().profileAppend(property, propertyValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onStart() {
        if (!enabled) {
            return;
        }
        try {
            // PID here comes from Q1PlatformSDK.pid(), not from AppInfo.getPid() used by
            // buildCommonProperties, and no common properties are added. Only JSONException is
            // caught, since trackEvent handles SDK errors itself.
            JSONObject properties = new JSONObject();
            properties.put("PID", Q1PlatformSDK.pid());                //平台ID
            properties.put("imei_idfa", Q1PlatformSDK.imeiMD5());   //手机唯一标识
            properties.put("radid", Q1PlatformSDK.radid());
            properties.put("rsid", Q1PlatformSDK.rsid());
            properties.put("uuid", SdkUtils.getDeviceIdentity());
            properties.put("isFirst", PlayerInfo.isFirst());
            trackEvent("on_start", properties);
        } catch (JSONException e) {
            Log.d(TAG, "onStart: Exception");
        }
    }

    /**
     * 首次设置用户属性(神策)
     */
    public void setProfileOnceFromJson(String propertiesJSON) {
        try {
            // No enabled check. Invalid JSON or a missing SDK instance is printed and ignored.
            getSdk().profileSetOnce(new JSONObject(propertiesJSON));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        if (!enabled) {
            return;
        }
        try {
            // Same device fields as onStart, without isFirst.
            JSONObject properties = new JSONObject();
            properties.put("PID", Q1PlatformSDK.pid());                //平台ID
            properties.put("imei_idfa", Q1PlatformSDK.imeiMD5());   //手机唯一标识
            properties.put("radid", Q1PlatformSDK.radid());
            properties.put("rsid", Q1PlatformSDK.rsid());
            properties.put("uuid", SdkUtils.getDeviceIdentity());
            trackEvent("on_pause", properties);
        } catch (Exception e) {
            Log.d(TAG, "onPause: Exception");
        }
    }

    /**
     * 设置用户属性(神策)
     */
    public void setProfileFromJson(String propertiesJSON) {
        if (!enabled) {
            return;
        }
        try {
            // Unlike setProfileOnceFromJson, this one returns early while disabled.
            getSdk().profileSet(new JSONObject(propertiesJSON));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        // No enabled check here: the properties are still gathered, but trackEvent drops them when
        // disabled.
        try {
            JSONObject properties = new JSONObject();
            properties.put("PID", Q1PlatformSDK.pid());                //平台ID
            properties.put("imei_idfa", Q1PlatformSDK.imeiMD5());   //手机唯一标识
            properties.put("radid", Q1PlatformSDK.radid());
            properties.put("rsid", Q1PlatformSDK.rsid());
            properties.put("uuid", SdkUtils.getDeviceIdentity());
            trackEvent("on_resume", properties);
        } catch (Exception e) {
            Log.d(TAG, "onResume: Exception");
        }
    }
}
