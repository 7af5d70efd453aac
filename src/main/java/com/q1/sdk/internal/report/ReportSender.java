/*
 * Sends form-encoded POSTs and turns their replies into results. send adds the event type to the
 * report URL, passes the params to post and reads the reply as JSON; ApiClient calls post directly
 * for its requests. post URL-encodes the params into one form body, writes it with 10-second
 * timeouts and returns a 200 reply's body as UTF-8 text. Any other status throws
 * HttpStatusException, which keeps the status so callers can report it.
 */
package com.q1.sdk.internal.report;

import com.q1.sdk.internal.AppInfo;
import com.q1.sdk.internal.SdkLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the platform reports, one blocking POST each.
 */
class ReportSender {
    /**
     * POSTs the params to Q1_REPORT_URL followed by the event type (9 app, 10 event, 11 role, 14
     * payment). True when the server accepted the report (code 1); false on any failure.
     */
    static boolean send(int eventType, HashMap<String, Object> params) {
        // Any exception ends here and yields false: an IOException from the connection, an
        // HttpStatusException for a non-200 reply, or a JSONException for a body that is not JSON.
        try {
            JSONObject reply = new JSONObject(post(AppInfo.getReportUrl() + eventType, params));
            // optInt gives 0 when code is missing or not a number, so such a reply counts as
            // rejected.
            return reply.optInt("code") == 1;
        } catch (Exception e) {
            SdkLog.error("report " + eventType + " failed: " + e);
            return false;
        }
    }

    /**
     * A form POST; returns the body of a 200 reply.
     */
    static String post(String address, Map<String, ?> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // The '&' only goes between pairs: {a=1, b="x y"} becomes "a=1&b=x+y", because
            // URLEncoder turns a space into '+'.
            if (form.length() > 0) form.append('&');
            // String.valueOf sends a null value as the text "null".
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Both limits are in milliseconds; running out throws SocketTimeoutException, an
            // IOException that send and ApiClient.request both catch.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            // The status is checked before the body is read, so a non-200 reply's body is never
            // read.
            if (status != HttpURLConnection.HTTP_OK) throw new HttpStatusException(status);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on every path, including the exception for a non-200 status.
            conn.disconnect();
        }
    }

    /**
     * Extends IOException so it fits post's throws clause; ApiClient reads status to pass it to
     * onError.
     */
    static class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }
}
