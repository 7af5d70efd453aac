/*
 * Stand-in for the Thinking Analytics SDK, which no registry here serves: the members the SDK's
 * wrapper calls. It keeps the account id and super properties and posts each event or profile
 * change as JSON to the server url. Not part of the SDK's jar.
 */
package cn.thinkingdata.android;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingStandIn";
    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();
    /** One thread posts everything, in call order. */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    private final String appId;
    private final String serverUrl;
    private String accountId;
    private JSONObject superProperties = new JSONObject();
    private boolean trackingEnabled = true;

    private ThinkingAnalyticsSDK(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    /**
     * One instance per app id.
     */
    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String serverUrl) {
        ThinkingAnalyticsSDK instance = instances.get(appId);
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(appId, serverUrl);
            instances.put(appId, instance);
        }
        return instance;
    }

    /**
     * An event; its properties are the super properties overlaid with the given ones.
     */
    public synchronized void track(String eventName, JSONObject properties) {
        send("track", eventName, merge(superProperties, properties));
    }

    public void user_set(JSONObject properties) {
        send("user_set", null, merge(null, properties));
    }

    public void user_setOnce(JSONObject properties) {
        send("user_setOnce", null, merge(null, properties));
    }

    public void user_add(String property, Number value) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(property, value);
        } catch (JSONException e) {
            Log.w(TAG, "user_add: " + e);
            return;
        }
        send("user_add", null, properties);
    }

    /**
     * Later data carries this account id.
     */
    public synchronized void login(String accountId) {
        this.accountId = accountId;
    }

    /**
     * While off, nothing is sent.
     */
    public synchronized void enableTracking(boolean enabled) {
        trackingEnabled = enabled;
    }

    public synchronized void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    /**
     * Adds the given properties to the super properties, replacing same-named ones.
     */
    public synchronized void setSuperProperties(JSONObject properties) {
        superProperties = merge(superProperties, properties);
    }

    private static JSONObject merge(JSONObject base, JSONObject overlay) {
        JSONObject merged = new JSONObject();
        try {
            for (JSONObject source : new JSONObject[]{base, overlay}) {
                if (source == null) continue;
                for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, source.get(key));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "merge: " + e);
        }
        return merged;
    }

    /**
     * Builds the data now and posts {"#app_id", "data": [data]} from the sender thread.
     */
    private synchronized void send(String type, String eventName, JSONObject properties) {
        if (!trackingEnabled) return;
        final JSONObject batch = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("#type", type);
            data.put("#event_name", eventName);
            data.put("#account_id", accountId);
            data.put("#time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
            data.put("properties", properties);
            batch.put("#app_id", appId);
            batch.put("data", new JSONArray().put(data));
        } catch (JSONException e) {
            Log.w(TAG, "send: " + e);
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                post(batch.toString());
            }
        });
    }

    private void post(String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            Log.d(TAG, "posted " + connection.getResponseCode() + " " + body);
            connection.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "post failed: " + e);
        }
    }
}
