/*
 * Stores and lists the previously logged-in accounts in table account_history of database
 * q1_sdk.db. Each call opens a fresh helper on the SDK's app context and closes it when done, so
 * no connection is held between calls, and init must have supplied the context first. The account
 * is the primary key, so saving it again replaces its row and moves it to the front of queryAll's
 * newest-first order.
 */
package com.q1.sdk.internal.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.q1.sdk.internal.SdkManager;
import com.q1.sdk.internal.database.bean.AccountHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts logged in on this device, one row an account (account, value, uid, time), in the
 * SDK's SQLite database.
 */
public class AccountHistoryDao {
    private static final AccountHistoryDao INSTANCE = new AccountHistoryDao();
    private static final String TABLE = "account_history";

    public static AccountHistoryDao getInstance() {
        return INSTANCE;
    }

    /**
     * Opened on the app context of each call (needs init).
     */
    private static SQLiteOpenHelper helper() {
        Context context = SdkManager.getInstance().getAppContext();
        // Version 1 with an empty onUpgrade: the table is created once, on the first open of a new
        // database file.
        return new SQLiteOpenHelper(context, "q1_sdk.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE
                        + " (account TEXT PRIMARY KEY, value TEXT, uid TEXT, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Saves the account as the newest row, replacing its earlier one.
     */
    public void save(String account, String value, String uid) {
        SQLiteOpenHelper helper = helper();
        try {
            ContentValues values = new ContentValues();
            values.put("account", account);
            values.put("value", value);
            values.put("uid", uid);
            values.put("time", System.currentTimeMillis());
            // CONFLICT_REPLACE removes any row with the same account and inserts this one, so
            // value, uid and time are all overwritten together rather than merged.
            helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            // Closing in finally releases the database even when the insert throws.
            helper.close();
        }
    }

    /**
     * Every row, newest first.
     */
    public List<AccountHistory> queryAll() {
        List<AccountHistory> rows = new ArrayList<>();
        SQLiteOpenHelper helper = helper();
        try {
            // Sorting by rowid as well breaks ties between rows saved in the same millisecond.
            Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"account", "value"},
                    null, null, null, null, "time DESC, rowid DESC");
            while (cursor.moveToNext()) rows.add(new AccountHistory(cursor.getString(0), cursor.getString(1)));
            cursor.close();
        } finally {
            helper.close();
        }
        // An empty table gives an empty list, never null.
        return rows;
    }
}
