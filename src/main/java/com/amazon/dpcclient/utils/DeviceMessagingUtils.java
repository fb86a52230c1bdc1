/*
 * Queues a message on the notification topic for a given directed id from a background thread, and
 * logs and counts a metric when queuing fails.
 */
package com.amazon.dpcclient.utils;

import com.amazon.dcp.messaging.DeliveryOption;
import com.amazon.dcp.messaging.MessagingHelper;
import com.amazon.dcp.messaging.OdotQueueMessageException;
import com.amazon.dpcclient.DPCApplication;

/**
 * This class is for sending messages to DCP's device messaging.
 */

public class DeviceMessagingUtils {
    private static final String TAG = LogUtils.getTag(DeviceMessagingUtils.class);
    private static final String ODOT_QUEUE_FAILED_COUNTER_METRIC = "OdotQueueFailed";

    public static void sendMessageAsUser (final String message, final String directedId) {
        // Each call starts a new thread, so the caller returns at once. No result comes back, and
        // a failure shows only in the log and the OdotQueueFailed counter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The message is encoded with the platform default charset through getBytes()
                    // and is sent with an empty array of delivery options.
                    MessagingHelper.queueMessageAsUser(
                            DPCApplication.getAppContext(),
                            directedId,
                            Constants.DPC_NOTIFICATION_TOPIC,
                            message.getBytes(),
                            new DeliveryOption[]{});
                } catch (OdotQueueMessageException e) {
                    LogUtils.loge(TAG, "Failed to queue customer notification message.");
                    // TAG is passed as the metric operation name.
                    MetricsHelper.getInstance().incrementMetricCounter(TAG, ODOT_QUEUE_FAILED_COUNTER_METRIC);
                }
            }
        }).start();
    }
}
