/*
 * Hosts the game on Android: onCreate hands this activity to the SdkManager singleton, and resume,
 * pause and permission results are relayed to the matching SdkManager methods after each
 * superclass call.
 */
package com.q1.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.q1.sdk.internal.SdkManager;

/**
 * The game's part: init the SDK once, forward the lifecycle.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init's result is only logged, and the activity carries on whether or not it succeeded.
        boolean ok = SdkManager.getInstance().init(this);
        Log.i("Game", "SdkManager.init returned " + ok);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkManager.getInstance().onResume2();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkManager.getInstance().onPause2();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SdkManager.getInstance().onRequestPermissionsResult2(requestCode, permissions, grantResults);
    }
}
