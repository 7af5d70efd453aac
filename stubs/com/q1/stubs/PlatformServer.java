/*
 * Stand-in for the platform's account, config, pay and report server, which can't be had here:
 * a com.sun.net.httpserver server on 127.0.0.1:18765, the address the example manifest gives.
 * POST /api/<Action> answers {"code":…,"msg":…,"data":…}; POST /report/<type> records the report.
 * Not part of the SDK's jar.
 */
package com.q1.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PlatformServer {
    public static final int PORT = 18765;

    private static PlatformServer instance;

    private final HttpServer server;
    private final List<Map<String, String>> requests = new ArrayList<>();

    /**
     * Starts the server once; later calls return the running one.
     */
    public static synchronized PlatformServer start() throws IOException {
        if (instance == null) instance = new PlatformServer();
        return instance;
    }

    private PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> params = AnalyticsActions.record(readBody(exchange.getRequestBody()));
                params.put("path", path);
                synchronized (requests) {
                    requests.add(params);
                }
                System.out.println("[stand-in server] " + path + " " + params);
                String reply;
                try {
                    reply = answer(path, params);
                } catch (Exception e) {
                    reply = null;
                }
                byte[] body = reply == null ? new byte[0] : reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /**
     * The reply body for a request, or null for 404.
     */
    private String answer(String path, Map<String, String> params) throws Exception {
        String configOrReport = ConfigAndReports.answer(path);
        if (configOrReport != null) return configOrReport;
        if (path.startsWith("/report/")) return reply(1, "ok", null);
        String action = path.substring(path.lastIndexOf('/') + 1);
        String account = AccountActions.answer(action, params);
        if (account != null) return account;
        String pay = PayActions.answer(action, params);
        if (pay != null) return pay;
        String analytics = AnalyticsActions.answer(params);
        if (analytics != null) return analytics;
        return null;
    }

    static String reply(int code, String msg, Object data) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data == null ? JSONObject.NULL : data);
        return reply.toString();
    }

    /**
     * Every request received so far, oldest first: its form fields and "path".
     */
    public List<Map<String, String>> received() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }

    static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
