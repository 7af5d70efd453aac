/*
 * Tests SdkManager's account calls against the PlatformServer. Each callback turns its result into
 * a short string such as "ok user token", "fail code", "check code" or "exists bool" and appends
 * it to got, and answer() waits for the next one and consumes it. This lets each test read the
 * replies as one ordered sequence. AccountActions.issuedCode gives the code the server sent for a
 * phone number or email, and the tests use it to log in or bind.
 */
package com.q1.sdk.account;

import com.q1.sdk.SdkTestBase;
import com.q1.sdk.callback.IQ1CheckAccountCallback;
import com.q1.sdk.callback.IQ1CheckCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.internal.ActorInfo;
import com.q1.sdk.internal.AppInfo;
import com.q1.sdk.internal.CallbackHolder;
import com.q1.sdk.internal.SessionManager;
import com.q1.sdk.storage.SpHelper;
import com.q1.stubs.AccountActions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends SdkTestBase {
    /**
     * Callback results, in the order they arrived.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * The index of the first answer not yet read by answer().
     */
    private int seen;
    private final IQ1SdkLoginCallback login = new IQ1SdkLoginCallback() {
        public void onLoginSuccess(String userId, String token) {
            got.add("ok " + userId + " " + token);
        }

        public void onLoginFailed(int code, String msg) {
            got.add("fail " + code);
        }
    };
    private final IQ1CheckCallback check = (code, msg) -> got.add("check " + code);
    private final IQ1CheckAccountCallback exists = new IQ1CheckAccountCallback() {
        public void onResult(boolean exists) {
            got.add("exists " + exists);
        }

        public void onError(int code, String msg) {
            got.add("error " + code);
        }
    };

    /** The next answer a callback got. */
    private String answer() throws Exception {
        // Runs the looper until a result beyond the consumed ones exists; the post-increment then
        // moves past it.
        await(() -> got.size() > seen);
        return got.get(seen++);
    }

    /** The answer is a success with the stored session's user and token. */
    private static void assertSession(String answer) {
        SessionManager s = SessionManager.getInstance();
        assertEquals("ok " + s.getUserId() + " " + s.getToken(), answer);
    }

    private static String unique(String prefix) {
        // The result keeps at most 8 digits of nanoTime, so "139" becomes something like
        // "13912345678", a number the server has most likely not seen in an earlier test.
        return prefix + System.nanoTime() % 100000000;
    }

    @Test
    public void loginWithAccount() throws Exception {
        sdk().init(activity);
        // A wrong password gives code 0 and leaves no valid token.
        sdk().loginWithAccount("player01", "wrong", login);
        assertEquals("fail 0", answer());
        assertFalse(sdk().isTokenValid());
        sdk().loginWithAccount("player01", "pass123", login);
        assertSession(answer());
        assertEquals("10001", SessionManager.getInstance().getUserId());
        assertArrayEquals(new String[]{"player01", "pass123"}, sdk().getAccountHistory());
        // Index 0 is the failed attempt and index 1 is the successful one, whose request carries
        // the password.
        assertEquals("pass123", requests("/api/Login").get(1).get("Password"));
    }

    @Test
    public void loginWithIssuedCodeOnce() throws Exception {
        sdk().init(activity);
        String phone = unique("139");
        sdk().checkUser(phone, check);
        // checkUser answers 1 and has the server issue a code for the phone, which issuedCode then
        // reads.
        assertEquals("check 1", answer());
        String code = AccountActions.issuedCode(phone);
        // Appending "1" gives a code that does not match.
        sdk().loginWithType(phone, code + "1", 1, login);
        assertEquals("fail 0", answer());
        sdk().loginWithType(phone, code, 1, login);
        assertSession(answer());
        assertFalse(sdk().isReady());
        // The same code is rejected the second time, so a code works for a single login.
        sdk().loginWithType(phone, code, 1, login);
        assertEquals("fail 0", answer());
    }

    @Test
    public void loginAutoWithStoredToken() throws Exception {
        sdk().init(activity);
        // With no stored session, auto login fails with code 0 but still sends a request (index 0
        // below).
        sdk().loginAuto(login);
        assertEquals("fail 0", answer());
        sdk().loginWithAccount("player01", "pass123", login);
        answer();
        String token = SessionManager.getInstance().getToken();
        sdk().loginAuto(login);
        assertSession(answer());
        assertNotEquals(token, SessionManager.getInstance().getToken());
        // Request 2 is the second auto login, which sends the token saved by the password login;
        // the reply replaces it with a new one.
        assertEquals(token, requests("/api/Login").get(2).get("Token"));
    }

    @Test
    public void otherLoginAndSessionCalls() throws Exception {
        sdk().init(activity);
        String name = unique("open");
        // The first login with a new open id has no actor yet.
        sdk().otherLogin(3, name, "a", "b", "c", login);
        assertSession(answer());
        assertFalse(sdk().hasActor());
        // Reporting role 777 to /report/11 is what lets the next login return an actor.
        sdk().reportEventThird(1, 777, "hero", 5, SessionManager.getInstance().getUserId());
        await(() -> requests("/report/11").size() == 1);
        sdk().otherLogin(3, name, "a", "b", "c", login);
        assertSession(answer());
        assertTrue(sdk().hasActor());
        assertEquals(777, sdk().getActorId());
        assertTrue(sdk().isTokenValid());
        assertFalse(sdk().isReady());

        JSONObject session = new JSONObject(SpHelper.getString("q1_session"));
        // tokenTime is stored in seconds, and moving it back 86400 s (one day) is enough to make
        // isTokenValid() false.
        session.put("tokenTime", System.currentTimeMillis() / 1000 - 86400);
        SpHelper.putString("q1_session", session.toString());
        assertFalse(sdk().isTokenValid());

        // Logout clears the actor, the ActorInfo id and the token.
        sdk().logout();
        assertFalse(sdk().hasActor());
        assertEquals(0, ActorInfo.getId());
        assertEquals("", SessionManager.getInstance().getToken());
        sdk().resetSdk();
        assertNull(CallbackHolder.getInstance().getLoginCallback());

        sdk().setLoginFlag(true);
        assertTrue(sdk().isLoginPending());
        // State 3 moves the SDK from pending to authorizing; clearing the flag then ends
        // authorizing.
        sdk().onStateChange(3);
        assertFalse(sdk().isLoginPending());
        assertTrue(sdk().isAuthorizing());
        sdk().setLoginFlag(false);
        assertFalse(sdk().isAuthorizing());
    }

    @Test
    public void checksIssueAndAcceptCodes() throws Exception {
        sdk().init(activity);
        String phone = unique("137"), phone2 = unique("136"), email = unique("m") + "@x.cn";
        // The new phone does not exist until the code login below registers it.
        sdk().checkAccount(phone, exists);
        assertEquals("exists false", answer());
        sdk().checkUser(phone, check);
        answer();
        sdk().loginWithType(phone, AccountActions.issuedCode(phone), 1, login);
        answer();
        String userId = SessionManager.getInstance().getUserId();
        sdk().checkAccount(phone, exists);
        assertEquals("exists true", answer());

        // Before any binding the email check answers 0; checkBinding with type 2 issues an email
        // code and answers 1.
        sdk().checkAccountBind(phone, email, check);
        assertEquals("check 0", answer());
        sdk().checkBinding(phone, email, 2, check);
        assertEquals("check 1", answer());
        // The wrong code "x" is refused with 0, and the issued one is accepted with 1, after which
        // checkAccountBind answers 1.
        sdk().checkWithType(phone, email, "x", 2, check);
        assertEquals("check 0", answer());
        sdk().checkWithType(phone, email, AccountActions.issuedCode(email), 2, check);
        assertEquals("check 1", answer());
        sdk().checkAccountBind(phone, email, check);
        assertEquals("check 1", answer());
        sdk().checkBindingWithType(phone, email, 2, check);
        answer();
        sdk().loginWithType(email, AccountActions.issuedCode(email), 2, login);
        // Only the prefix "ok " plus userId is compared, which is 3 + userId.length() characters,
        // because the token differs per login.
        assertEquals("ok " + userId, answer().substring(0, 3 + userId.length()));

        // Linking phone2 and confirming it with its issued code lets phone2 log into the same user
        // id.
        sdk().checkLink(phone, phone2, check);
        assertEquals("check 1", answer());
        sdk().checkWithCode(phone, phone2, AccountActions.issuedCode(phone2), check);
        assertEquals("check 1", answer());
        sdk().checkTerm(phone, check);
        assertEquals("check 1", answer());
        sdk().loginWithType(phone2, AccountActions.issuedCode(phone2), 1, login);
        assertSession(answer());
        assertEquals(userId, SessionManager.getInstance().getUserId());

        // Unknown accounts answer 0, and known ones or correct pairs answer 1.
        sdk().checkTerm(unique("nobody"), check);
        assertEquals("check 0", answer());
        sdk().checkUserBind("player01", check);
        assertEquals("check 1", answer());
        sdk().checkUserBind(unique("nobody"), check);
        assertEquals("check 0", answer());
        sdk().checkPair("player01", "pass123", check);
        assertEquals("check 1", answer());
        sdk().checkPair("player01", "x", check);
        assertEquals("check 0", answer());
    }

    @Test
    public void networkErrorGivesHttpStatus() throws Exception {
        sdk().init(activity);
        // The API URL is changed in metadata after init; the server answers 404 for it, and both
        // callback kinds get the HTTP status as their code.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("Q1_API_URL", AppInfo.getApiUrl() + "X");
        sdk().loginWithAccount("player01", "pass123", login);
        assertEquals("fail 404", answer());
        sdk().checkPair("player01", "pass123", check);
        assertEquals("check 404", answer());
    }

    @Test
    public void historyNewestFirst() throws Exception {
        // History is null both before init and after init with no saved records.
        assertNull(sdk().getAccountHistory());
        sdk().init(activity);
        assertNull(sdk().getAccountHistory());
        sdk().saveRecord("a1", "p1", "1");
        sdk().saveRecord("a2", "p2", "2");
        // Saving "a1" again with a new password makes it the newest record, and
        // getAccountHistory() returns just that account and password pair.
        sdk().saveRecord("a1", "p3", "1");
        assertArrayEquals(new String[]{"a1", "p3"}, sdk().getAccountHistory());
    }
}
