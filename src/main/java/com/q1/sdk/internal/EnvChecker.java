/*
 * Guesses an emulator from build properties: true when any fingerprint prefix or any model,
 * manufacturer or hardware substring matches. A real device whose build strings happen to match is
 * reported as an emulator too.
 */
package com.q1.sdk.internal;

import android.os.Build;

/**
 * The emulator check whose result reports send as "simulator": 1.
 */
public class EnvChecker {
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }
}
