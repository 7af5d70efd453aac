package com.q1.sdk.internal;

public class TouTiaoUtils {
    private static final TouTiaoUtils INSTANCE = new TouTiaoUtils();

    public static TouTiaoUtils instance() {
        return INSTANCE;
    }

    public void initTouTiao() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void setLogin(boolean login) {
    }

    public boolean isTtInit() {
        return false;
    }

    public String getOaid() {
        return "";
    }
}
