/*
 * Stand-in for the device messaging service (outside code that cannot be had here): a plain
 * replacement for a delivered message, read from the extras of the intent that delivers it.
 */
package com.amazon.dcp.messaging;

import android.content.Intent;

public class Message {
    private static final String EXTRA_ACCOUNT_ID = "accountId";
    private static final String EXTRA_MESSAGE_ID = "messageId";

    private final String mAccountId;
    private final String mId;

    private Message(final String accountId, final String id) {
        mAccountId = accountId;
        mId = id;
    }

    public static Message constructMessageFromIntent(final Intent intent) {
        return new Message(intent.getStringExtra(EXTRA_ACCOUNT_ID), intent.getStringExtra(EXTRA_MESSAGE_ID));
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getId() {
        return mId;
    }
}
