/*
 * Stand-in for the device messaging service (outside code that cannot be had here): a plain
 * replacement that writes each queued message (account, topic, text) to the log instead of
 * sending it to the cloud.
 */
package com.amazon.dcp.messaging;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;

public final class MessagingHelper {
    private static final String TAG = "DeviceMessaging";

    private MessagingHelper() {
    }

    public static void queueMessageAsUser(final Context context, final String directedId,
                                          final String topic, final byte[] message,
                                          final DeliveryOption[] options)
            throws OdotQueueMessageException {
        if (directedId == null || topic == null || message == null) {
            throw new OdotQueueMessageException("A message needs an account, a topic and a body.");
        }
        Log.i(TAG, String.format("Queued message for %s on %s: %s", directedId, topic,
                new String(message, StandardCharsets.UTF_8)));
    }
}
