/*
 * Builds a parameter map for app lifecycle, role, login, custom and payment events and hands it to
 * ReportSender.send on a private single-thread executor, so every public method returns at once.
 * Most maps come from ReportParams, while reportRoleInfo, reportLoginInfo and
 * reportPaymentWithCurrency build theirs inline and sign them with an MD5 of selected fields plus
 * the app key. Each path picks a fixed integer event type through sendAppData, sendData,
 * sendRoleData or sendAsync. Only reportAdCheck keeps the send outcome; the other paths discard
 * it.
 */
package com.q1.sdk.internal.report;

import com.q1.sdk.internal.ActorInfo;
import com.q1.sdk.internal.AppInfo;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.SdkManager;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.tasks.Task;
import com.q1.sdk.storage.SpHelper;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专门提供给外部接口调用的类
 */
@SuppressWarnings("RedundantThrows")
public class AppDataReporter {
  /**
   * One worker thread shared by every report, so sends run one at a time in submission order and a
   * slow send delays everything queued behind it.
   */
  private static ExecutorService executor = Executors.newSingleThreadExecutor();

  public static void reportAppCreate() {
    SdkLog.debug("AppDataReporter  create");
    HashMap<String, Object> params = ReportParams.onCreateParams();
    sendAppData(params);
  }

  /**
   * Works like sendAsync but keeps ReportSender's boolean result: it is logged and then written to
   * a preference flag, replacing any earlier value whether true or false.
   */
  private static void reportAdCheck(final int eventType, final HashMap<String, Object> params) {
    Task.callAsyncOn(new Callable<Void>() {

      @Override
      public Void call() throws Exception {
        doReport();
        return null;
      }

      Void doReport() {
        boolean result = ReportSender.send(eventType, params);
        SdkLog.debug("report adCheck event result: " + result);
        SpHelper.putBoolean("q1_had_got_oaid", result);
        return null;
      }
    }, executor);
  }

  /**
   * The map comes from payErrorParams, so the action is always payError, and info is parsed as
   * semicolon-separated key=value pairs into ExtInfo.
   */
  public static void reportCustomEvent(String info) {
    HashMap<String, Object> params = ReportParams.payErrorParams(info);
    sendAppData(params);
  }

  /**
   * The action goes through to the start-style builder, which stores it under the lowercase action
   * key; extInfo uses the same key=value;key=value format.
   */
  public static void reportEventWithParams(String action, String extInfo) {
    HashMap<String, Object> params = ReportParams.buildParams(action, extInfo);
    sendAppData(params);
  }


  private static void sendRoleData(HashMap<String, Object> params) {
    sendAsync(11, params);
  }

  private static void sendData(final HashMap<String, Object> params) {
    sendAsync(10, params);
  }

  private static void sendAppData(final HashMap<String, Object> params) {
    // The logged map holds device identifiers and the sign as well as the event fields.
    SdkLog.debug("reportAppData : " + params.toString());
    sendAsync(9, params);
  }

  public static void reportResume() {
    HashMap<String, Object> params = ReportParams.onResumeParams();
    sendAppData(params);
  }

  public static void reportPause() {
    HashMap<String, Object> params = ReportParams.onPauseParams();
    sendAppData(params);
  }

  public static void reportLaunch() {
    HashMap<String, Object> params = ReportParams.adCheckParams();
    reportAdCheck(9, params);
  }

  /**
   * The Task returned by callAsyncOn is dropped, so an exception thrown by ReportSender.send only
   * faults that task and never reaches the caller.
   */
  private static void sendAsync(final int eventType, final HashMap<String, Object> params) {
    Task.callAsyncOn(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        doReport();
        return null;
      }

      Void doReport() {
        ReportSender.send(eventType, params);
        return null;
      }
    }, executor);
  }

  public static void reportRoleInfo(int sid, int actorId, String player, int level, String playerid) {
    String appID = AppInfo.getAppId();
    String pid = String.valueOf(AppInfo.getPid());
    // Inputs are joined with underscores before hashing, e.g. appID 100, sid 3, playerid u1,
    // player Bob and level 5 hash the text 100_3_u1_Bob_5_ followed by the app key; a null name
    // appears as the word null.
    String sign = SdkUtils.md5(appID + "_" + sid + "_" + playerid + "_" + player + "_" + level + "_" + SdkUtils.getAppKey());
    HashMap<String, Object> params = new HashMap<>();
    params.put("APPID", appID);
    params.put("ServerID", sid);
    params.put("User", playerid);
    params.put("ActorName", player);
    params.put("ActorLevel", level);
    params.put("ActorID", actorId);
    params.put("PID", pid);
    params.put("Sign", sign);
    sendRoleData(params);
  }

  public static void reportEvent(int sid, int actorId, String actorName, int level, String user, String action, String extInfo) {
    HashMap<String, Object> params = ReportParams.buildEventParams(action, sid, actorId, actorName, level, user, extInfo);
    sendData(params);
  }

  public static void reportLoginInfo(int sid, String user, int actorId, String name, int level, String action) {
    String appID = AppInfo.getAppId();
    String pid = String.valueOf(AppInfo.getPid());
    String MAC = ReportParams.getMacAddress();
    // Empty when no non-loopback IPv4 address is found; it is sent but not signed.
    String IP = ReportParams.getLocalIp(true);
    String UUID = SdkUtils.getDeviceIdentity();
    String RADID = AppInfo.getRadid();
    String RSID = AppInfo.getRsid();
    String LoginTime = SdkUtils.getTimestamp();
    // Field order matches signEventParams in ReportParams: APPID, MAC, UUID, RADID, RSID,
    // LoginTime, ServerID, app key.
    String Sign = SdkUtils.md5(appID + "_" + MAC + "_" + UUID + "_" + RADID + "_" + RSID + "_" + LoginTime + "_" + sid + "_" + SdkUtils.getAppKey());
    HashMap<String, Object> params = new HashMap<>();
    params.put("APPID", appID);
    params.put("ServerID", sid);
    params.put("User", user);
    params.put("Action", action);
    params.put("ActorName", name);
    params.put("MAC", MAC);
    params.put("UUID", UUID);
    params.put("RADID", RADID);
    params.put("RSID", RSID);
    params.put("LoginTime", LoginTime);
    params.put("ActorLevel", level);
    params.put("ActorID", actorId);
    params.put("PID", pid);
    params.put("Sign", Sign);
    params.put("IP", IP);
    sendData(params);
  }

  public static void reportPayment(int sid, String user, int amount, String roid, String orderId, String remark) {
    // Defaults the currency to CNY.
    reportPaymentWithCurrency(sid, user, amount, roid, orderId, remark, "CNY");
  }

  public static void reportPaymentWithCurrency(int sid, String user, int amount, String roid, String orderId, String remark, String currency) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("APPID", AppInfo.getAppId());
    params.put("OS", "android");
    params.put("PID", AppInfo.getPid());
    params.put("OrderID", orderId);
    params.put("UUID", SdkUtils.getDeviceIdentity());
    params.put("ServerID", sid);
    params.put("User", user);
    params.put("ActorName", ActorInfo.getActorName());
    params.put("ActorID", ActorInfo.getActorId());
    params.put("ActorLevel", ActorInfo.getActorLevel());
    params.put("IP", ReportParams.getLocalIp(true));
    params.put("CurrencyType", currency);
    // Multiplied by 100 in int arithmetic, e.g. 6 is sent as 600; amounts above 21474836 wrap
    // around.
    params.put("Amount", amount * 100);

    // Device fields go into a JSON string under ExtInfo; if a JSONException is thrown, the fields
    // put before it are still sent.
    JSONObject jsonObject = new JSONObject();
    try {
      String imei = SdkUtils.getImei();
      jsonObject.put("_imei", imei);
      String androidId = SdkUtils.getAndroidId();
      jsonObject.put("_androidid", androidId);
      String deviceId = SdkUtils.getDeviceId();
      jsonObject.put("_deviceid", deviceId);
      String timeZone = SdkUtils.getTimeZoneOffset();
      jsonObject.put("_tz", timeZone);

      if (SdkManager.getInstance().isInitialized()) {
        jsonObject.put("simulator", 1);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    params.put("ExtInfo", jsonObject.toString());
    // This sign is appId, orderId and app key concatenated with no separators, unlike the
    // underscore-joined signs elsewhere.
    String sign = SdkUtils.md5(AppInfo.getAppId() + orderId + SdkUtils.getAppKey());
    params.put("Sign", sign);
    sendAsync(14, params);
  }

  public static void reportCreateRole(int sid, int actorId, String actor, int level, String user) {
    // extInfo is null, so ExtInfo holds only the fixed fields that buildEventParams adds.
    HashMap<String, Object> params = ReportParams.buildEventParams("create", sid, actorId, actor, level, user, null);
    sendData(params);
  }

  public static void reportLogin(int sid, int actorId, String name, int level, String user) {
    HashMap<String, Object> params = ReportParams.buildEventParams("login", sid, actorId, name, level, user, null);
    sendData(params);
  }
}
