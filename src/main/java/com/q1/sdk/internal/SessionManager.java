package com.q1.sdk.internal;

import com.q1.sdk.storage.SpHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in session, persisted as one JSON object: userId, account, token, tokenTime (epoch
 * seconds), verified and actorId.
 */
public class SessionManager {
    private static final String KEY_SESSION = "q1_session";
    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    private JSONObject session() {
        try {
            return new JSONObject(SpHelper.getString(KEY_SESSION));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getUserId() {
        return session().optString("userId");
    }

    public String getToken() {
        return session().optString("token");
    }

    public long getTokenTime() {
        return session().optLong("tokenTime");
    }

    public boolean isVerified() {
        return session().optBoolean("verified");
    }

    public int getActorId() {
        return session().optInt("actorId");
    }

    /**
     * Stores the data of a login reply as the session, stamped with tokenTime = now.
     */
    public void save(JSONObject data) {
        try {
            JSONObject session = new JSONObject(data.toString());
            session.put("tokenTime", System.currentTimeMillis() / 1000);
            SpHelper.putString(KEY_SESSION, session.toString());
        } catch (JSONException e) {
            SdkLog.error("session not saved: " + e);
        }
    }

    public void clear() {
        SpHelper.putString(KEY_SESSION, "");
    }

    public String getAccount() {
        return session().optString("account");
    }

    /**
     * Marks the stored session's account as verified (ID auth passed).
     */
    public void setVerified(boolean verified) {
        try {
            SpHelper.putString(KEY_SESSION, session().put("verified", verified).toString());
        } catch (JSONException e) {
            SdkLog.error("session not saved: " + e);
        }
    }
}
