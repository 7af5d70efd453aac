package com.q1.sdk.internal;

import com.q1.sdk.SdkTestBase;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SdkManagerInitTest extends SdkTestBase {
    @Test
    public void initWithEmptyAppIdReturnsFalse() {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("Q1_APPID", "");
        assertFalse(sdk().init(activity));
        assertNull(sdk().getActivity());
    }
}
