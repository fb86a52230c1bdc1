/*
 * Shared constants for metrics naming, the settings sync job, device messaging topics and
 * broadcast intent actions.
 */
package com.amazon.dpcclient.utils;

public class Constants {

    //METRICS
    public static final String DPC_METRICS = "DPCAndroidClient";

    // SYNC JOB CONFIG
    public static final String SYNC_SETTINGS_METHOD = "syncDevicePrivacySettings";
    public static final String SETTINGS_CONTROLLER = "settings/";
    public static final int INITIAL_BACKOFF_MILLIS = 60000; // 1 minute

    //DCP MEDIATION
    public static final String SETTINGS_CHANGED_S2DM_TOPIC = "com.amazon.dcp.messaging.topic.DPCService.SettingChanged";
    /**
     * Topic that DeviceMessagingUtils uses when it queues a user's outgoing message; it differs
     * from the incoming settings-changed topic above.
     */
    public static final String DPC_NOTIFICATION_TOPIC = "DPCService.SettingChanged.Acknowledgement";

    //INTENT ACTIONS
    public static final String SETTINGS_CHANGED_ON_DEVICE_INTENT = "com.amazon.dpcclient.settings.changed.device";
    public static final String SETTINGS_CHANGED_ON_CLOUD_INTENT = "com.amazon.dpcclient.settings.changed.cloud";
}
