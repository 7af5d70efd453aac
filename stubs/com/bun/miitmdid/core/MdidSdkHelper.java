/*
 * Stand-in for the MSA OAID device service's entry point (com.bun.miitmdid), which the device's
 * system provides. Its ids are derived from the device's ANDROID_ID; without one the device has
 * none. Not part of the SDK's jar: the game bundles the real library.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.Charset;
import java.util.UUID;

public class MdidSdkHelper {
    /**
     * Answers the listener at once: 0 with the ids, -1 and no supplier when the device has none.
     */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            listener.OnSupport(false, null);
            return -1;
        }
        final String oaid = id("oaid", androidId);
        // vaid and aaid are per developer and per app: the package stands in for both
        final String vaid = id("vaid", androidId + context.getPackageName());
        final String aaid = id("aaid", androidId + context.getPackageName());
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }

            @Override
            public String getVAID() {
                return vaid;
            }

            @Override
            public String getAAID() {
                return aaid;
            }
        });
        return 0;
    }

    private static String id(String kind, String source) {
        return UUID.nameUUIDFromBytes((kind + ":" + source).getBytes(Charset.forName("UTF-8"))).toString();
    }
}
