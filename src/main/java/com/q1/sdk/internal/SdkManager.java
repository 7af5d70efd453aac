/*
 * Central singleton that the SDK's public entry points go through. init binds the host Activity
 * and Application and checks that an app id and key are present. It then raises the static
 * initialized flag and starts background setup, app-create reporting, the remote config request,
 * the emulator check and the OAID lookup. The login, pay and account-check methods return silently
 * until that flag is set. login and pay store the caller's callback in CallbackHolder before
 * posting their screen to the main thread. requestConfig settles the SDK code in AppInfo and
 * reports it to the Q1SDKListener through sdkChange.
 */
package com.q1.sdk.internal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.JLibrary;
import com.q1.sdk.ReportDataHelper;
import com.q1.sdk.account.AccountChecker;
import com.q1.sdk.callback.IQ1CheckAccountCallback;
import com.q1.sdk.callback.IQ1CheckCallback;
import com.q1.sdk.callback.IQ1IDAuthCallback;
import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.internal.database.bean.AccountHistory;
import com.q1.sdk.internal.database.dao.AccountHistoryDao;
import com.q1.sdk.internal.permission.PermissionHelper;
import com.q1.sdk.internal.report.ApiClient;
import com.q1.sdk.internal.report.AppDataReporter;
import com.q1.sdk.internal.report.ReportCallback;
import com.q1.sdk.internal.report.ReportCallbackAdapter;
import com.q1.sdk.internal.tasks.CancellationToken;
import com.q1.sdk.internal.tasks.Task;
import com.q1.sdk.oaid.OaidHelper;
import com.q1.sdk.storage.SpHelper;
import com.q1.sdk.ui.UiController;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Lazily created; instance fields hold per-host state such as the bound Activity, while
 * initialized, actorId, actorName and paused are static, shared by the class rather than by the
 * instance.
 */
public class SdkManager {
    private static final String TAG = SdkManager.class.getSimpleName();

    /**
     * volatile so a thread reading it outside the lock in getInstance sees a fully constructed
     * object.
     */
    private static volatile SdkManager instance;
    /**
     * Static and atomic. It is set once by the first init that passes the parameter check and is
     * never reset here. It differs from emulator, which only holds the emulator check result.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Written by setLoginFlag and cleared by onStateChange(3); SdkUtils.getAppKey chooses its
     * result by this flag.
     */
    private boolean loginPending = false;
    /**
     * True only after onStateChange(3); setLoginFlag resets it to false whatever flag it is given.
     */
    private boolean authorizing = false;

    private Application application;
    private Activity activity;
    private boolean emulator = false;
    /**
     * Written only by setActor and read by payWithActor; methods with an actorId parameter shadow
     * it and never touch it.
     */
    private static int actorId;
    private static String actorName;
    /**
     * Bound to the main looper, so UI work posted from any calling thread runs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean forceLogin = false;
    /**
     * Static; onPause2 sets it only after init, and onResume2 clears it after sending the resume
     * report.
     */
    private static boolean paused;

    /**
     * Does nothing before init; the refresh itself runs later on the main thread.
     */
    public void refreshUi() {
        if (!initialized.get()) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                UiController.refresh();
            }
        });
    }

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private SdkManager() {
    }

    /**
     * Fetches the remote config, stores it through ConfigUtils, then settles which SDK code to use
     * and passes it to the listener via sdkChange. A stored code of -1 means none has been chosen
     * yet.
     */
    private void requestConfig() {
        ApiClient.fetchConfig(new ReportCallbackAdapter() {
            @Override
            public void onError(int errorCode, int statusCode) {
                SdkLog.infoWithTag("requestConfig", "error" + errorCode);
                // On failure a missing code (-1) falls back to 0, which is stored and reported; an
                // existing code is reported again unchanged. SdkManager.this and getInstance() are
                // the same singleton, so the null check covers the call that follows.
                if(AppInfo.getSdkCode()==-1) {
                    AppInfo.setSdkCode(0);
                    if(SdkManager.this.getSdkListener()!=null){
                        getInstance().getSdkListener().sdkChange(0);
                    }
                }else {
                    if(SdkManager.this.getSdkListener()!=null){
                        getInstance().getSdkListener().sdkChange(AppInfo.getSdkCode());
                    }

                }
            }

            @Override
            public void onResponse(JSONObject result) {
                super.onResponse(result);
                // Saved before the data is inspected, because the ConfigUtils getters below read
                // the saved config.
                ConfigUtils.saveConfig(result);
                SdkLog.infoWithTag("requestConfig", result.toString());
                try{
                    // JSONObject.get throws when there is no data key; the catch below swallows
                    // that, so no sdkChange is sent.
                    String content=result.get("data").toString();
                    // An empty body or an empty JSON array stops here without notifying the
                    // listener or setting a code.
                    if(TextUtils.isEmpty(content)||"[]".equals(content)){
                        SdkLog.info("初始化配置为空，请检查服务器配置");
                        return;
                    }
                    SdkLog.info("ConfigUtils.bankCode():"+ ConfigUtils.getBankCode());
                    // Bank type 0 or 1 is always reported but only stored when no code exists yet.
                    // Example: with stored code 1 and bank type 0, the listener gets sdkChange(0)
                    // while AppInfo keeps 1, so getSdkChange still returns 1.
                    if(ConfigUtils.getBankType()==0||ConfigUtils.getBankType()==1){
                        if (SdkManager.this.getSdkListener()!=null) {
                            getInstance().getSdkListener().sdkChange(ConfigUtils.getBankType());
                        }
                        if (AppInfo.getSdkCode()==-1) {
                            AppInfo.setSdkCode(ConfigUtils.getBankType());
                        }
                    }else {
                        // With no set code and a bank code other than -1, only a log line is
                        // written; the listener hears nothing and the stored code stays as it was.
                        if (AppInfo.getSdkCodeSet()==-1&&ConfigUtils.getBankCode()!=-1){
                            SdkLog.info("AppSdkCodeSet start");

                        }else{
                            // Same fallback as onError: -1 becomes 0 and is reported, and any
                            // other stored code is reported as it is.
                            if(AppInfo.getSdkCode()==-1) {
                                AppInfo.setSdkCode(0);
                                if(SdkManager.this.getSdkListener()!=null){
                                    getInstance().getSdkListener().sdkChange(0);
                                }

                            }else {
                                if(SdkManager.this.getSdkListener()!=null){
                                    getInstance().getSdkListener().sdkChange(AppInfo.getSdkCode());
                                }

                            }
                        }
                    }
                }catch ( Exception e){
                    e.printStackTrace();
                }
            }
        }, new CancellationToken());
    }

    /**
     * Checks the app id before the key, so when both are empty only the id hint is logged; the
     * hint texts come from string resources.
     */
    private boolean checkInitParams() {
        if (TextUtils.isEmpty(AppInfo.getAppId())) {
            SdkLog.error(ResourceUtils.getString("Q1_Hint_InitAppIdNull"));
            return false;
        }
        if (TextUtils.isEmpty(AppInfo.getAppKey())) {
            SdkLog.error(ResourceUtils.getString("Q1_Hint_InitAppKeyNull"));
            return false;
        }
        return true;
    }

    /**
     * Double-checked locking: the unsynchronized test keeps later calls lock-free, and the second
     * test inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static SdkManager getInstance() {
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null) {
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Static and does not update ActorInfo, unlike the report methods; payWithActor prefers this
     * id when it is positive.
     */
    public static void setActor(int id, String name) {
        actorId = id;
        actorName = name;
    }

    /**
     * Resolves through the Application stored by init, so it throws a NullPointerException if
     * called before init has set it.
     */
    public String getString2(int id) {
        return getAppContext().getString(id);
    }

    /**
     * Reports role creation, then caches the actor in ActorInfo, whose id payWithActor falls back
     * to.
     */
    public void reportEvent(int serverId, int actorId, String actorName, int level, String user) {
        AppDataReporter.reportCreateRole(serverId ,actorId, actorName,level ,user);
        ActorInfo.setActor(actorId, actorName, level);
    }

    /**
     * Same ActorInfo caching as reportEvent, with an action name and extra info added to the
     * report.
     */
    public void reportEventDetail(int serverId, int actorId, String actorName, int level, String user, String action, String extInfo) {
        AppDataReporter.reportEvent(serverId, actorId, actorName,level ,user,action,extInfo);
        ActorInfo.setActor(actorId, actorName, level);
    }

    /**
     * Before init nothing is reported or shown. The payment is reported before the screen opens,
     * and the callback is stored before the screen task is posted.
     */
    public void pay(final int serverId, final int actorId, final String user, final int amount, final String name, final String orderId, final String remark, IQ1SdkPayCallback callback) {
        if (!initialized.get()) return;
        reportLogDetail(serverId,user,amount,name,orderId,remark);

        CallbackHolder.getInstance().setCallback(callback);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                UiController.showPay(serverId, actorId, user, amount, name, orderId, remark);
            }
        });
    }

    public void reportLogDetail(int serverId, String user, int amount, String name, String orderId, String remark) {
        AppDataReporter.reportPayment(serverId, user,amount ,name,orderId,remark);
    }



    /**
     * Like pay, but the actor id is picked when the posted task runs: the static id from setActor
     * if positive, otherwise ActorInfo's cached id. Example: if setActor was never called the
     * field is 0, so ActorInfo.getId() is passed.
     */
    public void payWithActor(final int serverId, final String user, final int amount, final String name, final String orderId, final String remark, IQ1SdkPayCallback callback) {
        if (!initialized.get()) return;
        reportLogDetail(serverId,user,amount,name,orderId,remark);
        CallbackHolder.getInstance().setCallback(callback);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
               if(actorId>0){
                   UiController.showPay(serverId, actorId, user, amount, name, orderId, remark);
                   SdkLog.info("actorId > 0");
               }else {
                   UiController.showPay(serverId, ActorInfo.getId(), user, amount, name, orderId, remark);
                   SdkLog.info("actorId <= 0");
               }
            }
        });
    }

    /**
     * Payment report that also carries a currency; it opens no screen and does not check init.
     */
    public void reportLogFull(int serverId, String user, int amount, String name, String orderId, String remark, String currency) {
        AppDataReporter.reportPaymentWithCurrency(serverId, user,amount ,name,orderId,remark,currency);
    }

    /**
     * Reports a login action and caches the actor in ActorInfo like the other report methods.
     */
    public void reportLog(int serverId, String user, int actorId, String actorName, int level, String action) {
        AppDataReporter.reportLoginInfo(serverId, user,actorId ,actorName,level,action);
        ActorInfo.setActor(actorId,actorName,level);
    }


    /**
     * The caller's callback is stored before the request starts. A response and an error both lead
     * to the same result screen; the outcome itself is only logged here.
     */
    public void otherLogin(int type, String name, String param1, String param2, String param3, IQ1SdkLoginCallback callback) {

        if (!initialized.get()) return;

        CallbackHolder.getInstance().setCallback(callback);


        ApiClient.otherLogin(type, name, param1, param2, param3, new ReportCallback() {
            @Override
            public void onResponse(JSONObject result) {
                SdkLog.info("otherLogin onResponse:" + result.toString());
                UiController.showOtherLoginResult();
            }

            @Override
            public void onError(int errorCode, int responseCode) {
                SdkLog.info("otherLoginon Error:" + errorCode);
                UiController.showOtherLoginResult();
            }
        }, new CancellationToken());
    }

    /**
     * Only READ_PHONE_STATE results are examined. Calling SdkUtils.getImei here can itself send a
     * one-time launch report when an IMEI is found. The loop length comes from grantResults, so
     * permissions must be at least as long.
     */
    public void onRequestPermissionsResult2(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permissions = [" + permissions + "], grantResults = [" + grantResults + "]");

        String permission;
        int grant;
        for (int i = 0, length = grantResults.length; i < length; i++) {
            permission = permissions[i];
            grant = grantResults[i];
            if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                if (grant == PackageManager.PERMISSION_GRANTED) {
                    if (TextUtils.isEmpty(SdkUtils.getImei())) {
                        SdkLog.debug("Get READ_PHONE_STATE permission, but cannot get imei value, please using oaid");
                    }
                }
            }
        }
    }

    public void setIdAuthCallback(IQ1IDAuthCallback callback) {
        idAuthCallback = callback;
    }

    /**
     * Stored for callers to read back through getIdAuthCallback.
     */
    private IQ1IDAuthCallback idAuthCallback;


    /**
     * The choice between quick login and full login is made when the posted task runs, so a token
     * that expires in between sends the user to the full login screen.
     */
    public void login(IQ1SdkLoginCallback callback) {

        if (!initialized.get()) return;

        CallbackHolder.getInstance().setCallback(callback);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isTokenValid()) UiController.showQuickLogin();
                else UiController.showLogin();
            }
        });
    }

    /**
     * May be null; each use in this class checks for null first.
     */
    private Q1SDKListener sdkListener;

    public void setSdkListener(Q1SDKListener listener) {
        sdkListener = listener;
    }

    /**
     * Null or empty text is ignored; unlike login there is no init check.
     */
    public void showMessage(final String msg) {
        if (TextUtils.isEmpty(msg)) return;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                UiController.showMessage(msg);
            }
        });
    }

    /**
     * Like the other check methods, ignored before init, and the callback is not called in that
     * case.
     */
    public void checkAccount(String account, IQ1CheckAccountCallback checkCallback) {
        if (!initialized.get()) return;

        AccountChecker.getInstance().checkAccount(account, checkCallback);
    }

    public void checkUser(String phone, IQ1CheckCallback callback) {
        if (!initialized.get()) return;

        AccountChecker.getInstance().checkUser(phone, callback);
    }

    public void requestPermission(String permission, IQ1PermissionCallback callback) {
        PermissionHelper.getInstance().request(getActivity(), permission, callback);
    }

    public void logEvent(String action, String extInfo) {
        AppDataReporter.reportEventWithParams(action, extInfo);
    }

    public void checkLink(String account, String phone, IQ1CheckCallback callback) {
        if (!initialized.get()) return;

        AccountChecker.getInstance().checkLink(account, phone, callback);
    }

    /**
     * The caller's callback goes to CallbackHolder, while AccountChecker gets the shared
     * loginCallback, which closes SDK screens on success and records the login state in
     * TouTiaoUtils.
     */
    public void loginWithAccount(String account, String password, IQ1SdkLoginCallback callback) {
        if (!initialized.get()) return;

        CallbackHolder.getInstance().setCallback(callback);
        AccountChecker.getInstance().loginWithAccount(account, password, loginCallback);
    }

    public void saveRecord(String account, String password, String uid) {
        if (!initialized.get()) return;
        UiController.saveRecord(account, password, uid);
    }

    public void checkWithCode(String account, String phone, String code, IQ1CheckCallback callback) {
        if (!initialized.get()) return;
        AccountChecker.getInstance().checkWithCode(account, phone, code, callback);
    }

    public void checkWithType(String account, String target, String code, int type, IQ1CheckCallback callback) {
        if (!initialized.get()) return;
        AccountChecker.getInstance().checkWithType(account, target, code, type, callback);
    }

    /**
     * Passes the callback before the type, unlike checkBindingWithType, which uses the other
     * argument order of AccountChecker.checkBinding.
     */
    public void checkBinding(String account, String target, int type, IQ1CheckCallback callback) {
        if (!initialized.get()) return;
        AccountChecker.getInstance().checkBinding(account, target, callback, type);
    }

    /**
     * Same callback split as loginWithAccount.
     */
    public void loginWithType(String target, String code, int type, IQ1SdkLoginCallback callback) {
        if (!initialized.get()) return;

        CallbackHolder.getInstance().setCallback(callback);
        AccountChecker.getInstance().loginWithType(target, code, type, loginCallback);
    }

    /**
     * Before init or without a token, the listener gets onAuthFail and no screen is shown;
     * otherwise the result screen is posted to the main thread.
     */
    public void onAuthResult(final boolean result) {
        if (!initialized.get()||!SdkUtils.hasToken()) {
            if (sdkListener!=null){
                sdkListener.onAuthFail();
            }
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                UiController.showAuthResult(result);
            }
        });
    }

    /**
     * Starts empty, is reloaded from storage on every init call, and is replaced when the OAID
     * lookup returns a non-empty value.
     */
    private String oaid = "";

    /**
     * Can be called again. After a successful first call, a different Activity closes open SDK
     * screens, clears stored callbacks and becomes the bound Activity; the same Activity changes
     * nothing, and both cases return true. SpHelper is set up on every call because the stored
     * OAID is read right after.
     */
    public boolean init(Activity activity) {
        SpHelper.init(activity.getApplicationContext());
        oaid = SpHelper.getString("q1_oaid");
        SdkLog.info("sdk init is begin");
        if (initialized.get()) {
            if (!activity.equals(getActivity())) {
                exitLogin();
                this.activity = activity;
                this.application = activity.getApplication();
            }
        } else {
            this.application = activity.getApplication();
            this.activity = activity;
            // On a failed check the bound fields are cleared and the flag stays false, so a later
            // init call takes the full path again.
            if (!checkInitParams()) {
                this.application = null;
                this.activity = null;
                return false;
            }
            AppInfo.load();
            // Raised before the async work below starts, so gated entry points work as soon as
            // init returns.
            initialized.compareAndSet(false, true);
            Task.execute(new SdkInitTask());
            AppDataReporter.reportAppCreate();
            requestConfig();
            // isInitialized reports this value. init returns true on a device as on an emulator.
            emulator = EnvChecker.isEmulator();
            TouTiaoUtils.instance().initTouTiao();
            initOaid(activity.getApplicationContext());
        }
        return true;
    }

    public void reportStart() {
        ReportDataHelper.onStart();
    }

    /**
     * Skipped once the stored flag says an OAID was obtained. A missing class makes Class.forName
     * throw, which the catch turns into a debug log.
     */
    private void initOaid(Context context) {
        if (SpHelper.getBoolean("q1_had_got_oaid")) {
            return;
        }
        try {
            // only available when the MSA OAID library is bundled
            Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            Class.forName("com.android.id.impl.IdProviderImpl");
            JLibrary.InitEntry(context);
            OaidHelper helper = new OaidHelper(new OaidHelper.OaidCallback() {
                @Override
                public void onOaidResult(String oaid, String vaid, @NonNull String aaid) {
                    // Only a non-empty OAID is stored, published to the field and followed by a
                    // launch report.
                    if (!TextUtils.isEmpty(oaid)) {
                        SpHelper.putString("q1_oaid", oaid);
                        SdkManager.this.oaid = oaid;
                        AppDataReporter.reportLaunch();
                    }
                }
            });
            helper.start(context);
        } catch (Exception e) {
            SdkLog.debug("Cannot get oaid");
        }
    }

    /**
     * Sends empty credentials to autoLogin, with its own AutoLoginCallback rather than the shared
     * loginCallback.
     */
    public void loginAuto(IQ1SdkLoginCallback callback) {
        if (!initialized.get()) return;

        CallbackHolder.getInstance().setCallback(callback);
        ApiClient.autoLogin("", "", new AutoLoginCallback(), new CancellationToken(), false);
    }

    /**
     * Uses the bound Activity, which is null before init.
     */
    public void removeRecord(String permission) {
        PermissionHelper.getInstance().removeRecord(getActivity(), permission);
    }

    public void checkUserBind(String account, IQ1CheckCallback callback) {
        if (!initialized.get()) return;
        AccountChecker.getInstance().checkUserBind(account, callback);
    }

    public void checkAccountBind(String account, String target, IQ1CheckCallback callback) {
        if (!initialized.get()) return;
        AccountChecker.getInstance().checkAccountBind(account, target, callback);
    }

    /**
     * Delegates to the checkBinding overload that takes the type before the callback.
     */
    public void checkBindingWithType(String account, String target, int type, IQ1CheckCallback callback) {
        if (!initialized.get()) return;
        AccountChecker.getInstance().checkBinding(account, target, type, callback);
    }

    /**
     * Setting the flag either way also clears authorizing.
     */
    public void setLoginFlag(boolean loginFlag) {
        loginPending = loginFlag;
        authorizing = false;
    }

    /**
     * Only state 3 has an effect; every other value is ignored.
     */
    public void onStateChange(int state) {
        if (state == 3) {
            loginPending = false;
            authorizing = true;
        }
    }

    public void reportEventAlt(int serverId, int actorId, String actorName, int level, String user) {
        AppDataReporter.reportLogin(serverId, actorId, actorName,level ,user);
        ActorInfo.setActor(actorId, actorName, level);
    }

    /**
     * The resume report goes out only if onPause2 marked a pause since the last resume; the other
     * trackers are resumed on each call, with no init check.
     */
    public void onResume2() {
        Log.d(TAG, "onResume() called");
        if (paused) {
            AppDataReporter.reportResume();
            paused = false;
        }
        ReportDataHelper.onResume();
        TouTiaoUtils.instance().onResume();
    }

    public boolean hasRecord(String permission) {
        return PermissionHelper.getInstance().hasRecord(getActivity(), permission);
    }

    public void checkTerm(String account, IQ1CheckCallback callback) {
        if (!initialized.get()) return;
        AccountChecker.getInstance().checkTerm(account, callback);
    }

    public void checkPair(String account, String password, IQ1CheckCallback callback) {
        if (!initialized.get()) return;
        AccountChecker.getInstance().checkPair(account, password, callback);
    }

    public void setForceLogin(boolean flag) {
        forceLogin = flag;
    }

    public void reportEventThird(int serverId, int actorId, String actorName, int level, String user) {
        AppDataReporter.reportRoleInfo(serverId,actorId, actorName,level ,user);
        ActorInfo.setActor(actorId, actorName, level);
    }

    Object getSystemService(String name) {
        return getAppContext().getSystemService(name);
    }

    /**
     * Before init nothing is marked or reported, so the next onResume2 sends no resume report.
     */
    public void onPause2() {
        Log.d(TAG, "onPause() called");
        if (!initialized.get()) return;
        paused = true;
        AppDataReporter.reportPause();
        ReportDataHelper.onPause();
        TouTiaoUtils.instance().onPause();
    }

    public void noop() {
    }


    /**
     * Returns the emulator check result from init, not whether init ran. It is false before init.
     */
    public boolean isInitialized() {
        return emulator;
    }

    public Q1SDKListener getSdkListener() {
        return sdkListener;
    }

    public IQ1IDAuthCallback getIdAuthCallback() {
        return idAuthCallback;
    }

    /**
     * Closes SDK screens and clears callbacks but keeps the session; logout is what clears the
     * session and the actor.
     */
    public void resetSdk() {
        getInstance().exitLogin();
    }

    /**
     * Reads the session's actor id, not the one from setActor or ActorInfo; 0 means no actor.
     */
    public boolean hasActor() {
        return SessionManager.getInstance().getActorId() != 0;
    }

    public int getActorId() {
        return SessionManager.getInstance().getActorId();
    }

    /**
     * Returns 2 while no code is stored and starts another config request, whose result arrives
     * later through sdkChange. Example: a call before the config answers gives 2; after onError
     * stores 0, later calls return 0.
     */
    public int  getSdkChange() {
        int sdkChange;
        if (AppInfo.getSdkCode()==-1){
            SdkLog.info("getSDKChange getAppSdkCode 2");
            sdkChange=2;
            requestConfig();
        }else {
            SdkLog.info("getSDKChange getAppSdkCode 2");
            sdkChange=AppInfo.getSdkCode();
        }
        return sdkChange;
    }

    public String getDeviceInfo() {
        return SdkUtils.getDeviceIdentity();
    }

    /**
     * Hashes the raw IMEI; a null IMEI makes md5 fail internally and return an empty string.
     */
    public String getImei() {
        return SdkUtils.md5(SdkUtils.getImei());
    }

    /**
     * Null before init and after a failed init.
     */
    public Context getAppContext() {
        return application;
    }

    /**
     * Each call logs the Activity through the debug-gated logger.
     */
    public Activity getActivity() {


        if(activity!=null){
            SdkLog.infoWithTag(TAG,activity.toString());
        }
        return activity;
    }

    public boolean isLoginPending() {
        return loginPending;
    }

    /**
     * Every debug-gated SdkLog call consults this.
     */
    public boolean isDebug() {
        return true;
    }

    /**
     * Clears the session and cached actor but leaves SDK screens and callbacks alone, the reverse
     * of exitLogin.
     */
    public void logout() {
        SessionManager.getInstance().clear();
        ActorInfo.clear();
    }

    public void exitLogin() {
        UiController.dismiss();
        CallbackHolder.getInstance().clear();
    }

    /**
     * Valid only with a non-empty token less than 86400 seconds old. Example: a token time of 1000
     * stays valid until the clock reaches 87399 seconds and is invalid from 87400.
     */
    public boolean isTokenValid() {
        SessionManager instance = SessionManager.getInstance();
        String token = instance.getToken();
        long sessionTime = instance.getTokenTime();

        // a token stays valid for one day (in seconds)
        return !TextUtils.isEmpty(token) && ((System.currentTimeMillis() / 1000 - sessionTime) < 86400L);
    }

    /**
     * Without a token the user sees a prompt only when an Activity is bound. Token validity is
     * checked again on the main thread, and an expired token opens the login screen instead.
     */
    public void openUserCenter() {
        if (!initialized.get()) return;
        if (!SdkUtils.hasToken()) {
            if (activity != null) {
                showMessage("请先登录.....");
            }
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isTokenValid()) UiController.showUserCenter();
                else UiController.showLogin();
            }
        });
    }

    /**
     * False before init; otherwise needs both a token and a verified session.
     */
    public boolean isReady() {
        if (!initialized.get()) return false;
        return SdkUtils.isAccountVerified();
    }

    /**
     * Returns the first record from queryAll as its account and processed value, or null before
     * init or when there is no history.
     */
    public String[] getAccountHistory() {
        if (!initialized.get()) return null;
        List<AccountHistory> accountHistories = AccountHistoryDao.getInstance().queryAll();
        if (accountHistories.isEmpty()) return null;
        return new String[]{accountHistories.get(0).getAccount(),
                StringCodec.processValue(accountHistories.get(0).getValue())};
    }

    public boolean isAuthorizing() {
        return authorizing;
    }

    /**
     * Shared by loginWithAccount and loginWithType; it records success or failure in TouTiaoUtils
     * and closes SDK screens on success.
     */
    private ReportCallback loginCallback = new ReportCallbackAdapter() {
        @Override
        public void onError(int errorCode, int responseCode) {
            super.onError(errorCode, responseCode);
            TouTiaoUtils.instance().setLogin(false);
        }

        @Override
        public void onResponse(JSONObject result) {
            super.onResponse(result);
            UiController.dismiss();
            TouTiaoUtils.instance().setLogin(true);
        }
    };

    public String getOaid() {
        return oaid;
    }
}
