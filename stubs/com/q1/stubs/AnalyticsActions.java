/*
 * Stand-in for the collectors of the two analytics services (SENSORS_SERVER_URL and
 * THINKING_SERVER_URL point at the stand-in server): decodes what each posts so that the request
 * recording holds its events. Not part of the SDK's jar.
 */
package com.q1.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsActions {
    /**
     * The fields to record for a request body. A post of the Sensors SDK (form crc, gzip,
     * data_list = base64 of the gzipped JSON array) and one of the Thinking stand-in (a JSON
     * object {"#app_id", "data": array}) get "events", the JSON array of the events they carry.
     */
    static Map<String, String> record(String body) throws IOException {
        try {
            return decode(body);
        } catch (JSONException e) {
            throw new IOException("not an analytics post: " + body, e);
        }
    }

    private static Map<String, String> decode(String body) throws IOException, JSONException {
        Map<String, String> params;
        String events = null;
        if (body.startsWith("{")) {
            JSONObject batch = new JSONObject(body);
            params = new HashMap<>();
            params.put("app_id", batch.optString("#app_id"));
            events = batch.getJSONArray("data").toString();
        } else {
            params = PlatformServer.parseForm(body);
            String dataList = params.get("data_list");
            if (dataList != null) {
                byte[] data = Base64.getMimeDecoder().decode(dataList);
                if ("1".equals(params.get("gzip"))) {
                    data = PlatformServer.readBytes(new GZIPInputStream(new ByteArrayInputStream(data)));
                }
                events = new JSONArray(new String(data, "UTF-8")).toString();
            }
        }
        if (events != null) params.put("events", events);
        return params;
    }

    /**
     * Accepts an analytics post; null for any other request.
     */
    static String answer(Map<String, String> params) throws Exception {
        return params.containsKey("events") ? PlatformServer.reply(1, "ok", null) : null;
    }
}
