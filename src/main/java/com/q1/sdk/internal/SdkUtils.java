/*
 * Static helpers for the SDK: device and network identifiers, MD5 hashing, account and tag
 * validation, time zone, locale and app version. Several read the Application or Activity from the
 * SdkManager singleton, so they need SdkManager.init to have run first.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.q1.sdk.internal.report.AppDataReporter;
import com.q1.sdk.storage.AdCheckFlag;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkUtils {

    /**
     * Null before init; otherwise the collected DeviceInfo rendered as text.
     */
    public static String getDeviceIdentity() {
        Context context = SdkManager.getInstance().getAppContext();
        if (context == null) return null;
        DeviceInfo deviceInfo = new DeviceInfo(context);
        return deviceInfo.collect().toString();
    }

    /**
     * Hashes the UTF-8 bytes and returns lowercase hex. A null input throws inside the try, so the
     * result is an empty string.
     */
    public static String md5(String string) {
        String result = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5;
            md5 = digest.digest(string.getBytes("utf-8"));
            result = toHex(md5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toLowerCase(Locale.getDefault());
    }

    /**
     * Maps each signed byte to 0..255 and pads it to two digits: -1 becomes 255 and gives ff, 10
     * gives 0a. The uppercase result is lowercased again by md5.
     */
    private static String toHex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int val = bytes[i];
            if (val < 0) val += 256;
            if (val < 16) stringBuffer.append("0");
            stringBuffer.append(Integer.toHexString(val));
        }
        return stringBuffer.toString().toUpperCase(Locale.getDefault());
    }

    public static void showToast(int stringId) {
        Toast.makeText(SdkManager.getInstance().getAppContext(), stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends on every call, so calling twice on one WebView adds the suffix twice.
     */
    public static void appendUserAgent(WebView webView) {
        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + "; Q1SDK/1.3.24");
    }

    /**
     * hasPermission prefixes each name with android.permission., so the names must match the
     * platform spelling.
     */
    public enum Permission {
        READ_PHONE_STATE,
        ACCESS_NETWORK_STATE,
        INTERNET,
        WRITE_EXTERNAL_STORAGE,
        ACCESS_WIFI_STATE,
        CHANGE_CONFIGURATION,
        ACCESS_COARSE_LOCATION;
    }

    public static boolean hasPermission(Context context, Permission permission) {
        return context.checkCallingOrSelfPermission("android.permission." + permission.toString()) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getPhoneNumber() {
        Context context = SdkManager.getInstance().getAppContext();
        String phoneNumber = "";
        try {
            if (hasPermission(context, Permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                phoneNumber = telephonyManager.getLine1Number();
            } else {
                phoneNumber = "";
            }
        } catch (SecurityException ignored) {
        }

        return phoneNumber;
    }

    public static boolean isValidAccount(String account) {
        final String regex = "^([a-zA-Z0-9_\\-\\.]{2,20}[@]?[a-zA-Z0-9_\\-\\.]{0,20})$";
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(account);

        return matcher.matches();
    }

    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Matches $key:value$, with a key of 1 to 32 letters, digits, hyphens, underscores or dots and
     * a value of up to 64 of those plus CJK ideographs. Example: $level:10$ matches, while $:10$
     * fails on the empty key.
     */
    public static boolean isValidTag(String tag) {
        final String regex = "^\\$[a-zA-Z0-9-_\\.]{1,32}:[a-zA-Z0-9-_\\.\\u4e00-\\u9fa5]{0,64}\\$$";
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(tag);

        return matcher.matches();
    }

    /**
     * Returns 0 for null or unparsable text, so a real 0 cannot be told apart from a failed parse.
     */
    public static int parseInt(String val) {
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    public static boolean isAccountVerified() {
        return hasToken() && SessionManager.getInstance().isVerified();
    }

    public static boolean hasToken() {
        return !TextUtils.isEmpty(SessionManager.getInstance().getToken());
    }

    /**
     * Goes through SdkManager's Application context, so it throws if called before init.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager conn = (ConnectivityManager) SdkManager.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * Chooses between two fixed strings by SdkManager's login flag rather than reading AppInfo.
     */
    public static String getAppKey() {
        return SdkManager.getInstance().isLoginPending() ? "12345678" : "YOUR_APP_KEY";
    }

    /**
     * Tries the telephony device id when READ_PHONE_STATE is granted, and falls back to ANDROID_ID
     * when that gives null or empty.
     */
    public static String getDeviceId() {
        String deviceId = null;
        try {
            if (hasPermission(SdkManager.getInstance().getAppContext(), Permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) SdkManager.getInstance().getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(deviceId)) {
            try {
                deviceId = Settings.Secure.getString(SdkManager.getInstance().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return deviceId;
    }

    /**
     * The first non-empty IMEI seen while AdCheckFlag is set clears the flag before sending a
     * launch report, so the report goes out once per flag.
     */
    public static String getImei() {
        Context context = SdkManager.getInstance().getAppContext();
        DeviceInfo deviceInfo = new DeviceInfo(context);
        deviceInfo.collect();
        String imei = deviceInfo.getImei();
        if (!TextUtils.isEmpty(imei) && AdCheckFlag.isNeeded()) {
            SdkLog.debug("First time get imei,report ad check");
            AdCheckFlag.setNeeded(false);
            AppDataReporter.reportLaunch();
        }
        return imei;
    }

    public static String getEmptyString() {
        return "";
    }

    public static String getAndroidId() {
        String s = Settings.Secure.getString(SdkManager.getInstance().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return s == null ? "" : s;
    }

    /**
     * Raw offset in whole hours, truncated and without daylight saving. Example: +5:30 is 19800000
     * ms, which gives 5 and then +5; zero gives 0 with no sign.
     */
    public static String getTimeZoneOffset() {
        int i = Calendar.getInstance().getTimeZone().getRawOffset() / 1000 / 3600;
        return i > 0 ? "+" + i : String.valueOf(i);
    }

    /**
     * Returns empty when no Activity is bound, even though the value comes from the default
     * locale; otherwise language_country URL-encoded, such as en_US.
     */
    public static String getLocale() {
        Activity activity = SdkManager.getInstance().getActivity();
        if (activity == null) {
            return "";
        }
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage() + "_" + locale.getCountry();
        SdkLog.infoWithTag("Q1SDK", "locale language: " + language);
        if (locale != null) {
            try {
                return URLEncoder.encode(language, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Cache for getAppVersionName; a null or empty value counts as unset.
     */
    public static String appVersion;

    /**
     * Before an Activity is bound the lookup throws, the exception is caught, and the cached
     * value, possibly null, is returned.
     */
    public static String getAppVersionName() {
        if (!TextUtils.isEmpty(appVersion)) {
            SdkLog.info("getAppVersionName1:"+appVersion);
            return appVersion;
        }
        try {
            Activity act = SdkManager.getInstance().getActivity();
            appVersion = act.getPackageManager()
                    .getPackageInfo(act.getPackageName(), 0).versionName;
            SdkLog.info("getAppVersionName:"+appVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersion;
    }



}
