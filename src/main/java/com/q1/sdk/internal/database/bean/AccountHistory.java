package com.q1.sdk.internal.database.bean;

/**
 * A row of the account history: the account and its stored (processed) password.
 */
public class AccountHistory {
    private String account;
    private String value;

    public AccountHistory(String account, String value) {
        this.account = account;
        this.value = value;
    }

    public String getAccount() {
        return account;
    }

    public String getValue() {
        return value;
    }
}
