/*
 * Stand-in for the sign-in service's mapping of accounts to profiles: a plain replacement over the
 * host's AccountManager (see MAPAccountManager). A profile's primary account is the account whose
 * user data names that profile.
 */
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class MultipleAccountManager {
    private final Context mContext;

    public MultipleAccountManager(final Context context) {
        mContext = context;
    }

    /** Returns the directed id of the account mapped to the profile, or null when there is none. */
    public String getAccountForMapping(final PrimaryUserMappingType mappingType) {
        final AccountManager accountManager = AccountManager.get(mContext);
        for (Account account : MAPAccountManager.accounts(mContext)) {
            final String profile = accountManager.getUserData(account, MAPAccountManager.PRIMARY_PROFILE_KEY);
            if (String.valueOf(mappingType.mProfileId).equals(profile)) {
                return account.name;
            }
        }
        return null;
    }

    public static final class PrimaryUserMappingType {
        private final int mProfileId;

        private PrimaryUserMappingType(final int profileId) {
            mProfileId = profileId;
        }

        public static PrimaryUserMappingType createPrimaryMappingForProfile(final int profileId) {
            return new PrimaryUserMappingType(profileId);
        }
    }
}
