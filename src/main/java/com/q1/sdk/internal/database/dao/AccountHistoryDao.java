package com.q1.sdk.internal.database.dao;

import com.q1.sdk.internal.database.bean.AccountHistory;

import java.util.ArrayList;
import java.util.List;

public class AccountHistoryDao {
    private static final AccountHistoryDao INSTANCE = new AccountHistoryDao();

    public static AccountHistoryDao getInstance() {
        return INSTANCE;
    }

    public List<AccountHistory> queryAll() {
        return new ArrayList<>();
    }
}
