/*
 * Relays start, resume and pause to the Sensors wrapper first and the Thinking wrapper second, so
 * both see the same lifecycle sequence.
 */
package com.q1.sdk;

import com.q1.sdk.analytics.sensors.SensorsAnalytics;
import com.q1.sdk.analytics.thinking.ThinkingAnalytics;

/**
 * Forwards the game's lifecycle to both analytics wrappers.
 */
public class ReportDataHelper {
    public static void onStart() {
        SensorsAnalytics.getInstance().onStart();
        ThinkingAnalytics.getInstance().onStart();
    }

    public static void onResume() {
        SensorsAnalytics.getInstance().onResume();
        ThinkingAnalytics.getInstance().onResume();
    }

    public static void onPause() {
        SensorsAnalytics.getInstance().onPause();
        ThinkingAnalytics.getInstance().onPause();
    }
}
