package com.q1.sdk.ui;

import com.q1.sdk.internal.StringCodec;
import com.q1.sdk.internal.database.dao.AccountHistoryDao;

public class UiController {
    public static void refresh() {
    }

    public static void showPay(int serverId, int actorId, String account, int id, String name, String param1, String param2) {
    }

    public static void showOtherLoginResult() {
    }

    public static void showQuickLogin() {
    }

    public static void showLogin() {
    }

    public static void showUserCenter() {
    }

    public static void showMessage(String msg) {
    }

    public static void showAuthResult(boolean result) {
    }

    public static void saveRecord(String account, String pwd, String uid) {
        AccountHistoryDao.getInstance().save(account, StringCodec.processValue(pwd), uid);
    }

    public static void dismiss() {
    }
}
