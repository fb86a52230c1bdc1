/*
 * Stand-in for the device's sign-in service (outside code that cannot be had here): a plain
 * replacement that keeps the accounts in the host's own android.accounts.AccountManager, under one
 * account type. An account's name is its directed id; the profile whose primary account it is
 * sits in the account's user data. Tests and the start register accounts through Android's API.
 */
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class MAPAccountManager {
    static final String ACCOUNT_TYPE = "com.amazon.account";
    static final String PRIMARY_PROFILE_KEY = "primaryProfile";

    private final Context mContext;

    public MAPAccountManager(final Context context) {
        mContext = context;
    }

    static Account[] accounts(final Context context) {
        return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
    }

    public boolean isAccountRegistered(final String directedId) {
        return directedId != null && getAccounts().contains(directedId);
    }

    public Set<String> getAccounts() {
        final Set<String> directedIds = new LinkedHashSet<>();
        for (Account account : accounts(mContext)) {
            directedIds.add(account.name);
        }
        return directedIds;
    }
}
