package com.q1.sdk.internal;

import com.q1.sdk.internal.report.ReportCallbackAdapter;

/**
 * Answer to loginAuto.
 */
public class AutoLoginCallback extends ReportCallbackAdapter {
}
