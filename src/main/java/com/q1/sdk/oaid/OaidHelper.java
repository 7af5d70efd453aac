package com.q1.sdk.oaid;

import android.content.Context;
import android.support.annotation.NonNull;

public class OaidHelper {
    public interface OaidCallback {
        void onOaidResult(String oaid, String vaid, @NonNull String aaid);
    }

    private final OaidCallback callback;

    public OaidHelper(OaidCallback callback) {
        this.callback = callback;
    }

    public void start(Context context) {
    }
}
