/*
 * Stand-in for the platform's sign-in service (and its SMS/mail gateway): the account actions of
 * PlatformServer, over in-memory accounts and issued codes. A new code is random and printed to
 * the log. Seeded with the account "player01" / "pass123" (phone 13800000001, verified).
 * Not part of the SDK's jar.
 */
package com.q1.stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public class AccountActions {
    private static class Account {
        String account, password, userId, phone, email;
        boolean verified;
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, Account> tokens = new HashMap<>();
    private static final Random random = new Random();

    static {
        add("player01", "pass123", "13800000001").verified = true;
    }

    /**
     * The code last issued for the phone or email and not used yet, or null.
     */
    public static synchronized String issuedCode(String target) {
        return codes.get(target);
    }

    /**
     * The reply to an account action, or null when the action is not one of these.
     */
    static synchronized String answer(String action, Map<String, String> p) throws Exception {
        Account a = p.get("UserName") == null ? null : accounts.get(p.get("UserName"));
        String target = p.get("Target");
        switch (action) {
            case "Login":
                return login(a, p);
            case "MOpenUserLogOn":
                String openId = "open" + p.get("Type") + "_" + p.get("Name");
                return session(accounts.containsKey(openId) ? accounts.get(openId) : add(openId, null, null));
            case "UserNameExists":
                return PlatformServer.reply(1, "ok", a != null);
            case "RegisterVerifyCode":
                return issue(target);
            case "MBindPhoneVerifyCode":
            case "MBindEmailVerifyCode":
                return a == null ? PlatformServer.reply(0, "no such account", null) : issue(target);
            case "MBindPhone":
            case "MBindEmail":
                if (a == null || !take(target, p.get("Code"))) return PlatformServer.reply(0, "wrong code", null);
                if (action.equals("MBindPhone")) a.phone = target;
                else a.email = target;
                return PlatformServer.reply(1, "bound", null);
            case "Bind":
                boolean bound = a != null && (target.isEmpty() ? a.phone != null || a.email != null
                        : target.equals(a.phone) || target.equals(a.email));
                return PlatformServer.reply(bound ? 1 : 0, bound ? "bound" : "not bound", null);
            case "ForgetPasswordVerifyCode":
                return a == null || a.phone == null ? PlatformServer.reply(0, "no phone bound", null) : issue(a.phone);
            case "MRegisterByPWDCheck":
                boolean right = a != null && p.get("Password").equals(a.password);
                return PlatformServer.reply(right ? 1 : 0, right ? "right" : "wrong password", null);
            default:
                return null;
        }
    }

    /**
     * By password, by a code sent to a phone (type 1, a new phone gets an account) or email
     * (type 2), or by a known token.
     */
    private static String login(Account a, Map<String, String> p) throws Exception {
        if (p.containsKey("Password")) {
            if (a == null || !p.get("Password").equals(a.password)) {
                return PlatformServer.reply(0, "wrong account or password", null);
            }
        } else if (p.containsKey("Code")) {
            String target = p.get("Target");
            if (!take(target, p.get("Code"))) return PlatformServer.reply(0, "wrong code", null);
            boolean phone = "1".equals(p.get("Type"));
            for (Account known : accounts.values()) {
                if (target.equals(phone ? known.phone : known.email)) a = known;
            }
            if (a == null && phone) a = add(target, null, target);
            if (a == null) return PlatformServer.reply(0, "no account for " + target, null);
        } else {
            a = tokens.get(p.get("Token"));
            if (a == null) return PlatformServer.reply(0, "token unknown", null);
        }
        return session(a);
    }

    private static String session(Account a) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        JSONObject data = new JSONObject();
        data.put("userId", a.userId);
        data.put("account", a.account);
        data.put("token", token);
        data.put("actorId", actorId(a.userId));
        data.put("verified", a.verified);
        return PlatformServer.reply(1, "ok", data);
    }

    /**
     * The ActorID of the last report the server recorded for this User, 0 without one.
     */
    private static int actorId(String userId) throws Exception {
        int actorId = 0;
        for (Map<String, String> r : PlatformServer.start().received()) {
            if (r.get("path").startsWith("/report/") && userId.equals(r.get("User")) && r.containsKey("ActorID")) {
                actorId = Integer.parseInt(r.get("ActorID"));
            }
        }
        return actorId;
    }

    private static String issue(String target) throws Exception {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(target, code);
        System.out.println("[stand-in server] code for " + target + ": " + code);
        return PlatformServer.reply(1, "code sent", null);
    }

    /**
     * True when the code is the one issued for the target; it is used up then.
     */
    private static boolean take(String target, String code) {
        if (code == null || !code.equals(codes.get(target))) return false;
        codes.remove(target);
        return true;
    }

    private static Account add(String account, String password, String phone) {
        Account a = new Account();
        a.account = account;
        a.password = password;
        a.phone = phone;
        a.userId = String.valueOf(10001 + accounts.size());
        accounts.put(account, a);
        return a;
    }

    /**
     * Marks the account of a known token verified (its ID check passed); false for an unknown token.
     */
    static synchronized boolean verify(String token) {
        Account a = tokens.get(token);
        if (a != null) a.verified = true;
        return a != null;
    }
}
