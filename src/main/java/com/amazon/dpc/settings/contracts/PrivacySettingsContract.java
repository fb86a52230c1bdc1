package com.amazon.dpc.settings.contracts;

import android.net.Uri;

/**
 * A Contract class for defining the constants for the device privacy settings synchronization module.
 * <p>
 * This Content Provider module provides access to the privacy setting values for:
 * <ol>
 * <li>ADs settings</li>
 * <ul>
 *     <li>Interest based Ads</li>
 *     <li>Advertising ID</li>
 * </ul>
 * <li>Diagnostics & Usage settings</li>
 * <ul>
 *     <li>App Usage data</li>
 *     <li>Device Usage data</li>
 *     <li>Location based Services</li>
 * </ul>
 * </ol>
 */
public final class PrivacySettingsContract {
    private static final String TABLE_SETTINGS = "settings";

    private static final String SCHEME_CONTENT = "content";

    public static final String AUTHORITY_ADVERTISING_ID_APP = "com.amazon.dpc.settings.advertising";
    public static final String AUTHORITY_SETTINGS_APP = "com.amazon.dpc.settings.usage";

    private PrivacySettingsContract() { }


    /**
     * Contains URI building logic for the {@link SettingKeys}
     */
    public static final class Paths {
        /**
         * Both URIs differ only in authority; the scheme and the "settings" path are the same.
         */
        public static final Uri ADVERTISING_SETTINGS_PATH = buildUri(AUTHORITY_ADVERTISING_ID_APP);
        public static final Uri USAGE_SETTINGS_PATH = buildUri(AUTHORITY_SETTINGS_APP);

        private Paths() {}

        private static Uri buildUri(final String authority) {
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(SCHEME_CONTENT);
            uriBuilder.authority(authority);
            uriBuilder.path(TABLE_SETTINGS);

            return uriBuilder.build();
        }

    }

    /**
     * Keys for privacy settings exposed to other applications
     */
    public static final class SettingKeys {

        private SettingKeys() {}

        /**
         * Other applications see these string values rather than the constant names, so changing a
         * value changes what they must send.
         */
        public static final String INTEREST_BASED_ADS = "interestBasedAds";
        public static final String ADVERTISING_ID = "advertisingId";
        public static final String APP_USAGE_DATA = "appUsageData";
        public static final String DEVICE_USAGE_DATA = "deviceUsageData";
        public static final String LOCATION_BASED_SERVICES = "locationBasedServices";

    }

    /**
     * Provider columns, and the extras that SettingChangedOnDeviceReceiver reads.
     */
    public static final String ATTRIBUTE_SETTING_NAME = "settingName";
    public static final String ATTRIBUTE_SETTING_VALUE = "settingValue";
    public static final String ATTRIBUTE_APPLICATION_NAME = "appName";
    public static final String ATTRIBUTE_USER_ID = "userId";

}
