package com.q1.sdk.internal.database.bean;

/**
 * A row of the account history.
 */
public class AccountHistory {
    private String account;
    private String value;

    public String getAccount() {
        return account;
    }

    public String getValue() {
        return value;
    }
}
