package com.q1.game;

import android.os.Looper;

import com.q1.sdk.internal.SdkManager;
import com.q1.stubs.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server and the game under Robolectric (mvn -Pexample test). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        PlatformServer server = PlatformServer.start();
        Robolectric.buildActivity(GameActivity.class).setup();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("initialized: " + (SdkManager.getInstance().getActivity() != null)
                + ", requests the server received: " + server.received().size());
    }
}
