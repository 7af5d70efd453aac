/*
 * Builds the signed parameter maps that AppDataReporter sends. buildEventParams handles role-level
 * events with server, actor, user and login time, and buildStartParams handles app-lifecycle
 * events with model, OS version, start time, location and connection type. The other builders are
 * fixed-action shortcuts to one of these two. Both builders parse an optional semicolon-separated
 * key=value string into a JSON ExtInfo object, then hash chosen fields plus the app key with MD5.
 * Device lookups read the activity and context from SdkManager.getInstance().
 */
package com.q1.sdk.internal.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.q1.sdk.internal.ActorInfo;
import com.q1.sdk.internal.AppInfo;
import com.q1.sdk.internal.TouTiaoUtils;
import com.q1.sdk.internal.SessionManager;
import com.q1.sdk.internal.SdkManager;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.SdkUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ReportParams {
  /**
   * Joins APPID, MAC, UUID, RADID, RSID, LoginTime and ServerID from the map, plus the app key,
   * with underscores and hashes the result. It must run after those keys are put; a missing key is
   * joined as the text null.
   */
  private static String signEventParams(HashMap<String, Object> params) {
    String appkey = SdkUtils.getAppKey();
    String signParam = TextUtils
        .join("_", new Object[]{params.get("APPID"), params.get("MAC"), params.get("UUID"), params.get("RADID"), params.get("RSID"), params.get("LoginTime"), params.get("ServerID"), appkey});
    return SdkUtils.md5(signParam);
  }

  /**
   * Signs PID, APPID, OS, MOD, VER, MAC, UUID, RADID, RSID and StartTime plus the app key, in that
   * order. Keys added after the call, such as action, oaid and imei1, are not covered.
   */
  private static String signStartParams(Map<String, Object> params) {
    String appkey = SdkUtils.getAppKey();
    String signParam = TextUtils
        .join("_", new Object[]{params.get("PID"), params.get("APPID"), params.get("OS"), params.get("MOD"), params.get("VER"), params.get("MAC"), params.get("UUID"), params.get("RADID"), params.get("RSID"), params.get("StartTime"), appkey});
    return SdkUtils.md5(signParam);
  }

  @SuppressLint("DefaultLocale")
  static String getLocalIp(boolean v4) {
    try {
      List<NetworkInterface> items = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface item : items) {
        List<InetAddress> addrs = Collections.list(item.getInetAddresses());
        for (InetAddress addr : addrs) {
          if (!addr.isLoopbackAddress()) {
            String sAddr = addr.getHostAddress();
            boolean isIPv4 = sAddr.indexOf(':') < 0;

            if (v4) {
              if (isIPv4) {
                return sAddr;
              }
            } else {
              if (!isIPv4) {
                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                // Drops the zone suffix and upper-cases the address, e.g. fe80::1%wlan0 becomes
                // FE80::1.
                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Returns latitude,longitude of the last known fix with at least four decimals, e.g. 31.2
   * becomes 31.2000. It stays 0,0 when permission is missing, no fix exists, or any exception is
   * thrown, including when no provider is found.
   */
  private static String getLocation() {
    String location = "0,0";
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0000");
    // Only the coarse location permission is checked, against the current activity rather than the
    // app context.
    if (!SdkUtils.hasPermission(SdkManager.getInstance().getActivity(), SdkUtils.Permission.ACCESS_COARSE_LOCATION)) {
      //permission有问题
      SdkLog.debug("permission.ACCESS_COARSE_LOCATION is not permission");
    } else {
      Criteria criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_COARSE);
      criteria.setAltitudeRequired(false);
      criteria.setBearingRequired(false);
      criteria.setCostAllowed(true);
      criteria.setPowerRequirement(Criteria.POWER_LOW);
      try {
        LocationManager locationManager = (LocationManager) SdkManager.getInstance().getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // enabledOnly is true, so a disabled provider is never chosen; the last known fix is read
        // instead of waiting for a new one.
        String provider = locationManager.getBestProvider(criteria, true);
        Location lastLocation = locationManager.getLastKnownLocation(provider);
        if (lastLocation != null) {
          location = decimalFormat.format(lastLocation.getLatitude()) + "," + decimalFormat.format(lastLocation.getLongitude());
        }
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      SdkLog.infoWithTag("Q1SDK", "Q1SDKLocation: " + location);
    }
    return location;
  }

  static HashMap<String, Object> adCheckParams() {
    return buildStartParams("adCheck", null);
  }

  /**
   * Server id is fixed at 0, actor fields come from ActorInfo and the user comes from the current
   * session.
   */
  static HashMap<String, Object> payErrorParams(String info) {
    return buildEventParams("payError", 0, ActorInfo.getActorId(), ActorInfo.getActorName(), ActorInfo.getActorLevel(), SessionManager.getInstance().getUserId(), info);
  }

  static HashMap<String, Object> buildEventParams(String action, int serverId, int actorId, String actorName, int level, String uid, String extInfo) {
    HashMap<String, Object> params = new HashMap<>();

    params.put("APPID", AppInfo.getAppId());
    params.put("ServerID", serverId);
    params.put("ActorID", actorId);
    params.put("ActorName", actorName);
    params.put("ActorLevel", level);
    params.put("User", uid);
    params.put("PID", AppInfo.getPid());
    params.put("IP", getLocalIp(true));
    params.put("MAC", getMacAddress());
    params.put("UUID", SdkUtils.getDeviceIdentity());
    params.put("RADID", AppInfo.getRadid());
    params.put("RSID", AppInfo.getRsid());
    params.put("LoginTime", SdkUtils.getTimestamp());
    params.put("Action", action);
    JSONObject jsonObject = new JSONObject();
    try {
      // For example a=1;b=2 becomes {"a":"1","b":"2"} with string values. A part that does not
      // split into exactly two pieces, such as flag, a= or a=b=c, is skipped, and a repeated key
      // keeps its last value.
      if (extInfo != null) {
        String[] parts = extInfo.split(";");
        for (String part : parts) {
          if (part == null) {
            continue;
          }
          String[] keyAndValue = part.split("=");
          if (keyAndValue.length == 2) {
            String key = keyAndValue[0];
            String value = keyAndValue[1];
            if (key != null && value != null) {
              jsonObject.put(key, value);
            }
          }
        }
      }

      // Fixed fields are put after the parsed pairs, so they overwrite caller keys with the same
      // names.
      jsonObject.put("sdkver", "1.3.24");
      jsonObject.put("_androidid", SdkUtils.getAndroidId());

      if (SdkManager.getInstance().isInitialized()) {
        jsonObject.put("simulator", 1);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // ExtInfo is serialized before signing but is not one of the signed fields.
    params.put("ExtInfo", jsonObject.toString());
    params.put("Sign", signEventParams(params));
    return params;
  }


  static HashMap<String, Object> buildParams( String action, String extInfo) {
    return buildStartParams(action, extInfo);
  }

  static HashMap<String, Object> onCreateParams() {
    return buildStartParams("onCreate", null);
  }

  /**
   * Fills the signed fields first, then appends unsigned extras (action, oaid values, imei
   * fields). This order is what keeps those extras out of the sign.
   */
  private static HashMap<String, Object> buildStartParams(String action, String extInfo) {
    HashMap<String, Object> params = new HashMap<>();

    params.put("APPID", AppInfo.getAppId());
    params.put("OS", "Android");
    params.put("MOD", Build.MODEL);
    params.put("VER", Build.VERSION.RELEASE);
    params.put("UUID", SdkUtils.getDeviceIdentity());
    params.put("RADID", AppInfo.getRadid());
    params.put("RSID", AppInfo.getRsid());
    params.put("PID", AppInfo.getPid());
    JSONObject jsonObject = new JSONObject();
    try {
      if (extInfo != null) {
        String[] parts = extInfo.split(";");
        for (String part : parts) {

          if (part == null) {
            continue;
          }
          String[] keyAndValue = part.split("=");
          if (keyAndValue.length == 2) {
            String key = keyAndValue[0];
            String value = keyAndValue[1];
            if (key != null && value != null) {
              jsonObject.put(key, value);
            }
          }
        }
      }

      jsonObject.put("sdkver", "1.3.24");
      jsonObject.put("_androidid", SdkUtils.getAndroidId());
      // Only onCreate adds the start count. A null action throws NullPointerException here, which
      // the JSONException handler does not catch.
      if (action.equals("onCreate")) {
        jsonObject.put("startNum", AppInfo.getStartNum());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    params.put("ExtInfo", jsonObject.toString());
    params.put("StartTime", SdkUtils.getTimestamp());
    params.put("MAC", getMacAddress());
    params.put("Location", getLocation());
    params.put("ConnType", getConnectionType());
    // Computed only after every signed field is in the map; anything put after this line is
    // unsigned.
    params.put("Sign", signStartParams(params));
    // Lowercase key, unlike the Action key that buildEventParams writes.
    params.put("action", action);

    String oaid = SdkManager.getInstance().getOaid();
    // An empty oaid is left out rather than sent blank.
    if (oaid != null && !TextUtils.isEmpty(oaid)) {
      params.put("oaid", oaid);
    }

    //头条oaid
    TouTiaoUtils utils = TouTiaoUtils.instance();
    // The second oaid is added only when its helper reports it has been initialized and returns a
    // non-empty value.
    if (utils.isTtInit() && !TextUtils.isEmpty(utils.getOaid())) {
      params.put("toutiao_oaid", utils.getOaid());
    }

    params.put("imei1", SdkUtils.getImei());
    params.put("imei2", SdkUtils.getEmptyString());

    return params;
  }

  static HashMap<String, Object> onResumeParams() {
    return buildStartParams("onResume", null);
  }

  static HashMap<String, Object> onPauseParams() {
    return buildStartParams("onPause", null);
  }

  /**
   * Returns an empty string only when Wi-Fi reports no connection info; otherwise it returns
   * whatever getMacAddress gives.
   */
  static String getMacAddress() {
    WifiManager wifi = (WifiManager) SdkManager.getInstance().getAppContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wifi.getConnectionInfo();
    return (info != null) ? info.getMacAddress() : "";
  }

  /**
   * Returns WIFI for an available Wi-Fi network, 4G for any other available network type, and an
   * empty string when there is no active network or it is unavailable.
   */
  private static String getConnectionType() {
    String type = "";
    ConnectivityManager connectivityManager = (ConnectivityManager) SdkManager.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    if (info == null || !info.isAvailable()) {
      type = "";
    } else {
      type = info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "4G";
    }

    return type;
  }
}
