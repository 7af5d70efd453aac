package com.q1.sdk.oaid;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.q1.sdk.internal.SdkLog;

/**
 * Asks the OAID device service (MSA) for the device's ids and hands them to the callback.
 */
public class OaidHelper {
    public interface OaidCallback {
        void onOaidResult(String oaid, String vaid, @NonNull String aaid);
    }

    private final OaidCallback callback;

    public OaidHelper(OaidCallback callback) {
        this.callback = callback;
    }

    /**
     * The service answers through the listener; a device without ids gives no supplier, and
     * then the callback is not called.
     */
    public void start(Context context) {
        int code = MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier supplier) {
                if (supplier == null) return;
                String aaid = supplier.getAAID();
                callback.onOaidResult(supplier.getOAID(), supplier.getVAID(), aaid == null ? "" : aaid);
            }
        });
        SdkLog.debug("oaid service answered " + code);
    }
}
