/*
 * Static logging helpers: info, debug and error log under the fixed tag and infoWithTag under the
 * caller's tag, each only when SdkManager.isDebug() returns true.
 */
package com.q1.sdk.internal;

import android.util.Log;

public class SdkLog {

    private static String logTag="Q1SDK";

    public static void infoWithTag(String tag,String msg){
        if (SdkManager.getInstance().isDebug())
            Log.i(tag, msg);
    }
    public static void debug(String msg){
        if (SdkManager.getInstance().isDebug())
            Log.d(logTag, msg);
    }
    /**
     * Skips the debug check and puts the caller's tag inside the message instead.
     */
    public static void logAlways(String tag, String msg){
        Log.i(logTag, tag + " --> " + msg);
    }
    public static void info(String msg){
        if (SdkManager.getInstance().isDebug())
            Log.i(logTag, msg);
    }
    public static void error(String msg){
        if (SdkManager.getInstance().isDebug())
            Log.e(logTag, msg);
    }
}
