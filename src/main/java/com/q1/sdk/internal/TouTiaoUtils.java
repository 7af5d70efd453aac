package com.q1.sdk.internal;

import android.content.Context;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;

/**
 * Wraps the ad-attribution SDK (AppLog). Every call does nothing unless initTouTiao found the SDK
 * bundled, as the Sensors wrapper does.
 */
public class TouTiaoUtils {
    private static final TouTiaoUtils INSTANCE = new TouTiaoUtils();

    private boolean ttInit = false;

    public static TouTiaoUtils instance() {
        return INSTANCE;
    }

    /**
     * Starts AppLog with TOUTIAO_APPID, the platform's pid name as its channel. A missing SDK
     * throws ClassNotFoundException, which leaves the wrapper off.
     */
    public void initTouTiao() {
        try {
            Class.forName("com.bytedance.applog.AppLog");
            Context context = SdkManager.getInstance().getAppContext();
            AppLog.init(context, new InitConfig(AppInfo.getSetting("TOUTIAO_APPID"), AppInfo.getPidName()));
            ttInit = true;
        } catch (Exception e) {
            SdkLog.debug("没有集成头条");
            ttInit = false;
        }
    }

    public void onResume() {
        if (ttInit) AppLog.onResume(SdkManager.getInstance().getActivity());
    }

    public void onPause() {
        if (ttInit) AppLog.onPause(SdkManager.getInstance().getActivity());
    }

    /**
     * A login ties AppLog's events to the session's user id; a failed login unties them.
     */
    public void setLogin(boolean login) {
        if (ttInit) AppLog.setUserUniqueID(login ? SessionManager.getInstance().getUserId() : null);
    }

    public boolean isTtInit() {
        return ttInit;
    }

    /**
     * The OAID AppLog read, "" while the wrapper is off.
     */
    public String getOaid() {
        return ttInit ? AppLog.getOaid() : "";
    }
}
