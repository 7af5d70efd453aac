/*
 * Initializes the Sensors wrapper, then the Thinking wrapper, with the SDK's app context, which is
 * read when the task runs rather than when it is created.
 */
package com.q1.sdk.internal;

import android.content.Context;

import com.q1.sdk.analytics.sensors.SensorsAnalytics;
import com.q1.sdk.analytics.thinking.ThinkingAnalytics;

/**
 * Started by init: brings up both analytics wrappers.
 */
public class SdkInitTask implements Runnable {
    @Override
    public void run() {
        Context context = SdkManager.getInstance().getAppContext();
        SensorsAnalytics.getInstance().init(context);
        ThinkingAnalytics.getInstance().init(context);
    }
}
