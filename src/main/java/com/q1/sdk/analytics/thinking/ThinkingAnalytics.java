/*
 * Forwards game events and user profile updates to the ThinkingData SDK through an eagerly created
 * singleton. init must run first: it sets the enabled flag when the SDK class loads and stores the
 * shared SDK instance, configured with the app id and server URL, in the sdk field that the other
 * methods read through getSdk. Every public method except getInstance, init and
 * buildCommonProperties returns early while disabled. Event methods merge buildCommonProperties
 * with event-specific fields; the lifecycle events go through trackEvent, while the rest call
 * track directly and log on their own. Most failures are caught and printed rather than thrown.
 */
package com.q1.sdk.analytics.thinking;

import android.content.Context;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.analytics.common.AppConfig;
import com.q1.sdk.analytics.common.PlayerInfo;
import com.q1.sdk.analytics.common.TimeUtil;
import com.q1.sdk.internal.AppInfo;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.SdkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalytics {

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final ThinkingAnalytics INSTANCE = new ThinkingAnalytics();

    /**
     * Written only by init. It is true once the SDK class is found.
     */
    private boolean enabled = false;
    /**
     * Null until init runs with the SDK present. All SDK calls read it through getSdk.
     */
    private ThinkingAnalyticsSDK sdk;

    public static ThinkingAnalytics getInstance() {
        return INSTANCE;
    }


    /**
     * Used only by onStart, onPause and onResume. Exceptions are swallowed without any log.
     */
    private void trackEvent(String eventName, JSONObject properties) {
        if (!enabled) {
            return;
        }
        try {
            getSdk().track(eventName, properties);
            SdkLog.debug("eventName: " + eventName);
            SdkLog.debug("properties: " + properties.toString());
        } catch (Exception e) {
            // tracking failures are ignored
        }
    }

    private ThinkingAnalyticsSDK getSdk() {
        return sdk;
    }

    /**
     * 等级提升事件(数数)
     *
     * @param level 当前等级
     */
    public void levelUp(int level) {
        if (!enabled) {
            return;
        }
        try {
            // With PlayerInfo at level 9, levelUp(10) sends old_level 9 and current_level 10, then
            // sets latest_level to 10.
            int oldLevel = PlayerInfo.getLevel();
            Map<String, Object> prop = buildCommonProperties();
            JSONObject properties = new JSONObject(prop);
            properties.put("old_level", oldLevel);
            properties.put("current_level", level);
            getSdk().track("levelup", properties);
            JSONObject profile = new JSONObject();
            profile.put("latest_level", level);
            getSdk().user_set(profile);
            SdkLog.debug("levelup " + properties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 角色登录(数数)
     *
     * @param serverCode 登录区服
     * @param roleId     游戏内角色ID
     * @param roleName   角色名
     * @param level      角色等级
     * @param vipLevel   角色vip等级
     * @param combatForce      角色战力
     */
    public void login(int serverCode, int roleId, String roleName, int level, int vipLevel, int combatForce) {
        if (!enabled) {
            return;
        }
        try {
            // The login id is gameId_100_roleId, keyed by role rather than by server as in the
            // Sensors login: game 7, role 42 gives "7_100_42". Tracking is switched on before the
            // login and the event.
            String accountId = AppInfo.getGameId() + "_" + 100 + "_" + roleId;
            sdk.enableTracking(true);
            sdk.login(accountId);
            Map<String, Object> prop = buildCommonProperties();
            JSONObject properties = new JSONObject(prop);
            // Role fields are added explicitly, since buildCommonProperties drops role_name.
            properties.put("role_id", roleId);
            properties.put("role_name", roleName);
            properties.put("role_level", level);
            properties.put("role_vip_level", vipLevel);
            properties.put("uuid", Q1PlatformSDK.uuid());
            properties.put("imei_idfa", Q1PlatformSDK.imeiMD5());
            properties.put("radid", Q1PlatformSDK.radid());
            properties.put("rsid", Q1PlatformSDK.rsid());
            sdk.track("login", properties);

            JSONObject profile = new JSONObject();
            profile.put("latest_role_name", roleName);
            profile.put("latest_level", level);
            profile.put("latest_vip_level", vipLevel);
            // The key here is latest_logintime, unlike latest_login_time on the Sensors side.
            profile.put("latest_logintime", TimeUtil.currentTime());
            profile.put("latest_uuid", SdkUtils.getDeviceIdentity());
            profile.put("latest_imei_idfa", SdkUtils.md5(SdkUtils.getImei()));
            sdk.user_set(profile);
            // Adds 1 to total_login each time execution gets this far without an exception.
            sdk.user_add("total_login", 1);
            SdkLog.debug("login " + properties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创角时设置首次创角相关用户属性(数数)
     *
     * @param roleId 游戏内角色ID
     */
    public void createRole(int serverId, String serverName,
                           int roleId, String roleName, int level, int vipLevel,
                           int totalPay, int userId,
                           String user) {
        if (!enabled) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("first_pid", AppInfo.getPid());
            properties.put("first_pid_name", AppInfo.getPidName());
            properties.put("first_server_id", serverId);
            properties.put("first_server_name", serverName);
            properties.put("first_role_id", roleId);
            // The key here is first_createtime, unlike first_create_time on the Sensors side.
            properties.put("first_createtime", TimeUtil.currentTime());
            properties.put("first_area_id", 100);
            properties.put("first_user_id", userId);
            properties.put("first_user", user);
            properties.put("first_game_id", AppInfo.getGameId());
            properties.put("first_radid", AppInfo.getRadid());
            properties.put("first_rsid", AppInfo.getRsid());
            // user_setOnce leaves existing values untouched, so these first_* fields describe the
            // earliest role created.
            getSdk().user_setOnce(properties);

            SdkLog.debug("setOnceUserProperties " + properties.toString());

            // updateTotalPay checks enabled again and adds totalPay to total_pay before the
            // create_role event is sent.
            updateTotalPay(totalPay);

            Map<String, Object> prop = buildCommonProperties();
            JSONObject createRoleProperties = new JSONObject(prop);
            createRoleProperties.put("create_time", TimeUtil.currentTime());
            createRoleProperties.put("uuid", SdkUtils.getDeviceIdentity());
            createRoleProperties.put("imei_idfa", Q1PlatformSDK.imeiMD5());
            createRoleProperties.put("radid", Q1PlatformSDK.radid());
            createRoleProperties.put("rsid", Q1PlatformSDK.rsid());
            getSdk().track("create_role", createRoleProperties);
            SdkLog.debug("createRole " + createRoleProperties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 充值成功时更新用户总充值金额(数数)
     *
     * @param revenue 充值金额
     */
    public void updateTotalPay(long revenue) {
        if (!enabled) {
            return;
        }
        try {
            // Adds revenue to the running total; a negative value lowers it.
            getSdk().user_add("total_pay", revenue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logged even when user_add failed, because this line sits outside the try.
        SdkLog.debug("updateTotalRevenue " + revenue);
    }

    public void init(Context context) {
        try {
            // A ClassNotFoundException leaves enabled false, and the sdk field stays null.
            Class.forName("cn.thinkingdata.android.ThinkingAnalyticsSDK");
            enabled = true;
        } catch (Exception e) {
            enabled = false;
        }

        if (enabled) {
            // Stores the instance that getSdk returns for all later calls.
            sdk = ThinkingAnalyticsSDK.sharedInstance(context, AppConfig.getThinkingAppId(), AppConfig.getThinkingServerUrl());
            SdkLog.debug("init ThinkingAnalyticsSDK ");
        }
    }

    /**
     * 设置用户属性(数数)
     */
    public void setUserProperties(String properties) {
        if (!enabled) {
            return;
        }
        try {
            // The string must parse as a JSON object. Otherwise the JSONException is printed and
            // nothing is set.
            getSdk().user_set(new JSONObject(properties));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 为某一用户属性累加数值类型的属性值(数数)
     */
    public void incrementUserProperty(String property, long propertyValue) {
        if (!enabled) {
            return;
        }
        try {
            getSdk().user_add(property, propertyValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置某一用户属性为指定值(数数)
     */
    public void setUserProperty(String property, Object propertyValue) {
        if (!enabled) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            // Wraps the single pair in a JSON object, because user_set takes a whole object.
            properties.put(property, propertyValue);
            getSdk().user_set(properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通用事件自定义属性接口(数数)
     * 该接口只在数数添加数据,properties的类型是JSONObject的String
     *
     * @param name       自定义事件名称
     * @param properties 自定义属性
     */
    public void trackEventWithProperties(String name, String properties) {
        if (!enabled) {
            return;
        }
        try {
            // Common properties are copied in after the caller's, so a caller key such as PID or
            // area_id is overwritten. Invalid JSON is printed and nothing is sent.
            JSONObject prop = new JSONObject(properties);
            Map<String, Object> commProp = buildCommonProperties();
            for (String key : commProp.keySet()) {
                prop.put(key, commProp.get(key));
            }
            getSdk().track(name, prop);
            SdkLog.debug("eventName: " + name);
            SdkLog.debug("properties: " + prop.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearSuperProperties() {
        if (!enabled) {
            return;
        }
        // Not wrapped in try, so any exception here reaches the caller.
        getSdk().clearSuperProperties();
    }

    public void vipLevelUp(int vipLevel) {
        if (!enabled) {
            return;
        }
        try {
            // With PlayerInfo at VIP 2, vipLevelUp(3) sends old_vip_level 2 and current_vip_level
            // 3, then sets latest_vip_level to 3.
            int oldVipLevel = PlayerInfo.getVipLevel();
            Map<String, Object> prop = buildCommonProperties();
            JSONObject properties = new JSONObject(prop);
            properties.put("old_vip_level", oldVipLevel);
            properties.put("current_vip_level", vipLevel);
            getSdk().track("vip_levelup", properties);
            JSONObject profile = new JSONObject();
            profile.put("latest_vip_level", vipLevel);
            getSdk().user_set(profile);
            SdkLog.debug("vip_levelup  " + properties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnceUserProperties(String properties) {
        if (!enabled) {
            return;
        }
        try {
            // Values already present on the user are kept. Invalid JSON is printed and nothing is
            // set.
            getSdk().user_setOnce(new JSONObject(properties));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnceUserProperty(String property, Object propertyValue) {
        if (!enabled) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            // Wraps the single pair in a JSON object for user_setOnce.
            properties.put(property, propertyValue);
            getSdk().user_setOnce(properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onStart() {
        if (!enabled) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            // The key here is lowercase pid, a separate key from the PID that
            // buildCommonProperties adds. Only JSONException is caught, since trackEvent handles
            // SDK errors itself.
            properties.put("pid", Q1PlatformSDK.pid());                //平台ID
            properties.put("imei_idfa", Q1PlatformSDK.imeiMD5());   //手机唯一标识
            properties.put("radid", Q1PlatformSDK.radid());
            properties.put("rsid", Q1PlatformSDK.rsid());
            properties.put("uuid", SdkUtils.getDeviceIdentity());
            properties.put("isFirst", PlayerInfo.isFirst());
            trackEvent("on_start", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSuperProperties(String superProperties) {
        if (!enabled) {
            return;
        }
        try {
            // The string must hold a JSON object.
            getSdk().setSuperProperties(new JSONObject(superProperties));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        if (!enabled) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            // Same device fields as onStart, without isFirst.
            properties.put("pid", Q1PlatformSDK.pid());                //平台ID
            properties.put("imei_idfa", Q1PlatformSDK.imeiMD5());   //手机唯一标识
            properties.put("radid", Q1PlatformSDK.radid());
            properties.put("rsid", Q1PlatformSDK.rsid());
            properties.put("uuid", SdkUtils.getDeviceIdentity());
            trackEvent("on_pause", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 游戏内修改角色名(数数)
     *
     * @param roleName 修改后的角色名
     */
    public void updateName(String roleName) {
        if (!enabled) {
            return;
        }
        try {
            JSONObject profile = new JSONObject();
            // The profile is updated before the event. Unlike the Sensors updateName, this event
            // also carries the common properties, and the old name is read from PlayerInfo at call
            // time.
            profile.put("latest_role_name", roleName);
            getSdk().user_set(profile);
            Map<String, Object> prop = buildCommonProperties();
            JSONObject properties = new JSONObject(prop);
            properties.put("old_role_name", PlayerInfo.getRoleName());
            properties.put("new_role_name", roleName);
            getSdk().track("update_name", properties);
            SdkLog.debug("updateName " + properties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        if (!enabled) {
            return;
        }
        try {
            // Same device fields as onPause, sent as on_resume.
            JSONObject properties = new JSONObject();
            properties.put("pid", Q1PlatformSDK.pid());                //平台ID
            properties.put("imei_idfa", Q1PlatformSDK.imeiMD5());   //手机唯一标识
            properties.put("radid", Q1PlatformSDK.radid());
            properties.put("rsid", Q1PlatformSDK.rsid());
            properties.put("uuid", SdkUtils.getDeviceIdentity());
            trackEvent("on_resume", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults PID and area_id 100 are overwritten by any same-named role property. After the
     * removals below, neither role_name nor report_is_first remains. For example,
     * {report_is_first: true, vip_level: 3} becomes {PID: <pid>, area_id: 100, vip_level: 3}.
     */
    public Map<String, Object> buildCommonProperties() {
        Map<String, Object> prop = new HashMap<String, Object>();
        Map<String, Object> pinfo = PlayerInfo.getRoleProperties();
        prop.put("PID", AppInfo.getPid());
        prop.put("area_id", 100);
        for (String key : pinfo.keySet()) {
            prop.put(key, pinfo.get(key));
        }
        if (prop.containsKey("role_name")) {
            prop.remove("role_name");
        }
        if (prop.containsKey("report_is_first")) {
            prop.remove("report_is_first");
            prop.remove("role_name");
        }
        return prop;
    }
}
