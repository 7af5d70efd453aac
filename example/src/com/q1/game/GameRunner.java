/*
 * Drives the game end to end under Robolectric. It starts a local PlatformServer, builds
 * GameActivity through its full lifecycle and calls login. It then fills the login dialog's
 * account and password fields and clicks its login button. The login callback writes a line into
 * result, and a polling loop waits for that line before printing it with whether the dialog is
 * still showing.
 */
package com.q1.game;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.q1.sdk.R;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.internal.SdkManager;
import com.q1.stubs.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server and the game under Robolectric, then logs in through the login screen
 * with the stand-in's account player01 (mvn -Pexample test). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner {
    /**
     * Written by either login callback and null until one runs; the wait loop ends as soon as it
     * is set.
     */
    private String result;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        PlatformServer server = PlatformServer.start();
        Robolectric.buildActivity(GameActivity.class).setup();
        // Waits a second, then runs every task queued on the main looper, so work that init posted
        // back is delivered before the counts are printed.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("initialized: " + (SdkManager.getInstance().getActivity() != null)
                + ", requests the server received: " + server.received().size());

        SdkManager.getInstance().login(new IQ1SdkLoginCallback() {
            @Override
            public void onLoginSuccess(String userId, String token) {
                result = "logged in as user " + userId + " with token " + token;
            }

            @Override
            public void onLoginFailed(int code, String msg) {
                result = "login failed: " + code + " " + msg;
            }
        });
        // The login screen appears through the main looper, so it must be idled before
        // getLatestDialog can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog login = ShadowDialog.getLatestDialog();
        ((TextView) login.findViewById(R.id.q1login_account)).setText("player01");
        ((TextView) login.findViewById(R.id.q1login_pwd)).setText("pass123");
        login.findViewById(R.id.q1login_login).performClick();
        // Polls at most 100 times at 100 ms, about ten seconds, idling the looper each pass so
        // posted callbacks run; result stays null if none arrives in time.
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(result + "; login screen open: " + login.isShowing());
    }
}
