/*
 * Gives each Robolectric test a fresh SdkManager, a running PlatformServer and a newly built
 * Activity. Before each test it notes how many requests the server already holds and clears the
 * SdkManager singleton and its initialized flag through reflection. It also switches off the
 * enabled flag of both analytics wrappers. Subclasses reach the SDK through sdk(), drive the main
 * looper with await(), and read only their own traffic through requests(path).
 */
package com.q1.sdk;

import android.app.Activity;
import android.os.Looper;

import com.q1.sdk.analytics.sensors.SensorsAnalytics;
import com.q1.sdk.analytics.thinking.ThinkingAnalytics;
import com.q1.sdk.internal.SdkManager;
import com.q1.stubs.PlatformServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fresh SdkManager (its statics outlive a test), the stand-in server and a game activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected PlatformServer server;
    protected Activity activity;
    private int mark;

    @Before
    public void setUpSdk() throws Exception {
        server = PlatformServer.start();
        // The request count at setup is the offset that requests() starts from, so requests sent
        // before this test are skipped.
        mark = server.received().size();
        // Nulling the static instance makes the next getInstance() build a new manager.
        Field instance = SdkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The static AtomicBoolean is reset in place with set(false).
        Field initialized = SdkManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        // as in a new process, neither analytics wrapper is started before init
        for (Object wrapper : new Object[] {SensorsAnalytics.getInstance(), ThinkingAnalytics.getInstance()}) {
            Field enabled = wrapper.getClass().getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.set(wrapper, false);
        }
        // setup() runs the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected SdkManager sdk() {
        return SdkManager.getInstance();
    }

    /**
     * Runs the main looper until the condition holds, 10 s at most.
     */
    protected void await(Callable<Boolean> condition) throws Exception {
        // This is a 10 000 ms deadline; the assertion fails on the first poll after it passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle() runs the tasks posted to the main looper so callbacks delivered there can
            // fire, and the short sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The requests this test sent to the server path, oldest first.
     */
    protected List<Map<String, String>> requests(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        List<Map<String, String>> all = server.received();
        // subList(mark, size) holds only this test's requests, in arrival order.
        for (Map<String, String> request : all.subList(mark, all.size())) {
            if (path.equals(request.get("path"))) found.add(request);
        }
        return found;
    }
}
