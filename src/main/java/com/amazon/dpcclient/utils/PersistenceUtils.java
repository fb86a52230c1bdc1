/*
 * Stores per-user DPC sync state in profile-scoped settings through MultipleProfileHelper. For
 * each app and setting it keeps a value, a version and a sync-pending flag, and for each user a
 * first-sync flag and a pending job id. Keys are built by joining parts with a colon, so app
 * "appA", setting "s1" and "value" give "appA:s1:value". Reads fall back to caller-supplied
 * defaults, and integers stored as -1 read back as the default, which is how the clear methods
 * reset versions and job ids.
 */
package com.amazon.dpcclient.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.dpcclient.DPCApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class used to manage all the persistence/settings related operations required by the DPC
 */
public class PersistenceUtils {
    private static final String TAG = LogUtils.getTag(PersistenceUtils.class);

    private static final String DELIMITER = ":";
    /**
     * Per-user setting name and role string that MultipleProfileUtils.isAdultProfile compares
     * without regard to case.
     */
    public static final String USER_ROLE = "USER_ROLE";
    public static final String ADULT_ROLE = "ADULT";

    /**
     * Third key part of each setting's sync flag, e.g. appA:s1:syncPending; the two constants
     * below are used as whole per-user keys.
     */
    public static final String SYNC_PENDING_STATUS_KEY = "syncPending";
    public static final String FIRST_SYNC_PENDING_KEY = "firstSyncPending";
    public static final String PENDING_JOB_ID_KEY = "pendingJobId";

    /**
     * PLUS_ONE is the default version for a setting with no stored version. MINUS_ONE marks an
     * unset integer, since getIntForUser treats a stored -1 as absent.
     */
    public static final int PLUS_ONE = 1;
    public static final int MINUS_ONE = -1;
    /**
     * Booleans are stored as the strings "false" and "true" and read back with equalsIgnoreCase.
     */
    private static final String FALSE = String.valueOf(Boolean.FALSE);
    private static final String TRUE = String.valueOf(Boolean.TRUE);

    private PersistenceUtils() {
    }

    private static Context getContext() {
        return DPCApplication.getAppContext();
    }

    private static ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    /**
     * Resets every setting of every app in Utils.appSettingsMap for the user. Value and sync flag
     * are written as null, and version as -1, so later version reads yield the caller's default.
     */
    private static void clearSettingsInfoForUser(final int userId) {
        for (String clientApp : Utils.appSettingsMap.keySet()) {
            for (String setting : Utils.appSettingsMap.get(clientApp)) {
                String settingValueKey = getKey(clientApp, setting, "value");
                MultipleProfileHelper.putStringForProfile(getContentResolver(), settingValueKey, null, userId);

                String settingVersionKey = getKey(clientApp, setting, "currentVersion");
                MultipleProfileHelper.putIntForProfile(getContentResolver(), settingVersionKey, MINUS_ONE, userId);

                String syncPendingStatusKey = getKey(clientApp, setting, SYNC_PENDING_STATUS_KEY);
                MultipleProfileHelper.putStringForProfile(getContentResolver(), syncPendingStatusKey, null, userId);
            }
        }
    }

    private static void clearFirstSyncStatusForUser(final int userId) {
        LogUtils.logd(TAG, String.format("Clearing first sync status for user %s.", userId));
        MultipleProfileHelper.putStringForProfile(getContentResolver(), FIRST_SYNC_PENDING_KEY, null, userId);
    }

    /**
     * Joins the parts with ':', for example getKey("appA", "s1", "currentVersion") gives
     * "appA:s1:currentVersion".
     */
    private static String getKey(String... arg) {
        return TextUtils.join(DELIMITER, arg);
    }

    /**
     * A missing setting and a stored -1 both yield defaultValue, so -1 is returned only when it is
     * the default, as in getPendingJobForUser.
     */
    private static int getIntForUser(final String key, final int userId, final int defaultValue) {
        int val = defaultValue;
        try {
            int tempVal = MultipleProfileHelper.getIntForProfile(getContentResolver(), key, userId);
            val = (MINUS_ONE != tempVal) ? tempVal : defaultValue;
        } catch (Settings.SettingNotFoundException e) {
            // Missing setting: fall back to the default value
        }
        return val;
    }

    /**
     * Only a null read is replaced by defaultValue; any other stored string is returned unchanged.
     */
    private static String getStringForUser(final String key, final int userId,
                                           final String defaultValue) {
        String val = MultipleProfileHelper.getStringForProfile(getContentResolver(), key, userId);
        return (null != val) ? val : defaultValue;
    }
    /**
     * Builds a map from app to (setting to version string) for every app in
     * Utils.CLIENT_APPS_LIST. Each of those apps needs an entry in Utils.appSettingsMap, or the
     * inner loop gets null. Versions never stored, or reset to -1, are reported as "1".
     */
    static Map<String, Map<String, String>> getAllSettingVersionsForUser(final int userId){
        Map<String, Map<String, String>> settingVersionsMap = new HashMap<>();
        for (String app : Utils.CLIENT_APPS_LIST) {
            Map<String, String> settingsForCurrApp = new HashMap<>();
            for (String setting : Utils.appSettingsMap.get(app)) {
                // Get the stored version of the setting.
                String settingVersionKey = getKey(app, setting, "currentVersion");
                String settingVersion = String.valueOf(getIntForUser(settingVersionKey, userId, PLUS_ONE));
                settingsForCurrApp.put(setting, settingVersion);
            }
            settingVersionsMap.put(app, settingsForCurrApp);
        }
        return settingVersionsMap;
    }

    /**
     * A setting with no stored value compares as "-1". The comparison ignores case, so "On" and
     * "on" count as unchanged, and a null newValue always counts as changed.
     */
    static boolean hasSettingValueChangedForUser(String app, String setting, String newValue, final int userId) {
        // Get the stored value of the setting.
        final String settingValueKey = getKey(app, setting, "value");
        final String currentValue = getStringForUser(settingValueKey, userId, String.valueOf(MINUS_ONE));
        return !(currentValue.equalsIgnoreCase(newValue));
    }

    /**
     * Defaults to true, so a user with no stored flag is treated as still needing the first sync
     * until updateFirstSyncPendingStatusForUser stores false.
     */
    public static boolean isFirstSyncPendingForUser(final int userId) {
        final String value = getStringForUser(FIRST_SYNC_PENDING_KEY, userId, TRUE);
        return TRUE.equalsIgnoreCase(value);
    }

    /**
     * Writes -1, which getPendingJobForUser reports as no pending job.
     */
    public static void clearPendingJobForUser(final int userId) {
        LogUtils.logd(TAG, String.format("Clearing pending job for user %s.", userId));
        MultipleProfileHelper.putIntForProfile(getContentResolver(), PENDING_JOB_ID_KEY, MINUS_ONE, userId);
    }

    /**
     * For each app in the values map, parses its values JSON and versions JSON. For each setting
     * listed in the versions object, it stores the value and version and marks the setting as
     * synced. The versions object for each app must be present, every versioned setting needs an
     * object in the values JSON holding Utils.SETTING_VALUE_KEY, and each version must parse as an
     * int. Otherwise a JSONException or NumberFormatException is thrown after earlier settings
     * were already written. Settings that appear only in the values JSON are not stored.
     */
    public static void updateSettingsInfoAndSyncStatusForUser(final Map<String, String> deviceCurrentSettingValues,
                                                              final Map<String, String> deviceCurrentPartitionSettingVersions,
                                                              final int userId)
            throws JSONException {
        LogUtils.logd(TAG, "Updating values and versions.");
        for (final Map.Entry<String, String> appSettingValuesEntry : deviceCurrentSettingValues.entrySet()) {
            final String app = appSettingValuesEntry.getKey();
            JSONObject jsonSettingValues = new JSONObject(appSettingValuesEntry.getValue());
            JSONObject jsonSettingVersions = new JSONObject(deviceCurrentPartitionSettingVersions.get(app));

            // Update each setting's value and version and mark it as synced.
            for (final Iterator<String> it = jsonSettingVersions.keys(); it.hasNext(); ) {
                final String setting = it.next();

                final String settingValue = jsonSettingValues.getJSONObject(setting).getString(Utils.SETTING_VALUE_KEY);
                final String settingValueKey = getKey(app, setting, "value");
                MultipleProfileHelper.putStringForProfile(getContentResolver(), settingValueKey, settingValue, userId);

                final int settingVersion = Integer.parseInt(jsonSettingVersions.getString(setting));

                final String settingVersionKey = getKey(app, setting, "currentVersion");
                MultipleProfileHelper.putIntForProfile(getContentResolver(), settingVersionKey, settingVersion, userId);

                final String syncPendingKey = getKey(app, setting, SYNC_PENDING_STATUS_KEY);
                MultipleProfileHelper.putStringForProfile(getContentResolver(), syncPendingKey, FALSE, userId);
            }
        }
    }

    /**
     * Reads the stored version, which defaults to 1 when none or -1 is stored, and writes it plus
     * one: no version gives 2, and a stored 3 gives 4.
     */
    public static void updateSettingVersionForUser(String app, String changedSetting, final int userId) {
        LogUtils.logd(TAG, String.format("Updating %s version for user %s.", changedSetting, userId));
        // Get the current setting version and increment it.
        final String settingVersionKey = getKey(app, changedSetting, "currentVersion");
        int currentSettingVersion = getIntForUser(settingVersionKey, userId, PLUS_ONE);

        currentSettingVersion++;
        MultipleProfileHelper.putIntForProfile(getContentResolver(), settingVersionKey, currentSettingVersion, userId);
    }

    /**
     * Stores only the value; the version and sync flag are changed by separate calls.
     */
    public static void updateSettingValueForUser(String app, String changedSetting, String changedSettingValue, final int userId) {
        LogUtils.logd(TAG, String.format("Updating %s value for user %s.", changedSetting, userId));
        final String settingValueKey = getKey(app, changedSetting, "value");
        MultipleProfileHelper.putStringForProfile(getContentResolver(), settingValueKey, changedSettingValue, userId);
    }

    public static void updateFirstSyncPendingStatusForUser(boolean isFirstSyncPending, final int userId) {
        MultipleProfileHelper.putStringForProfile(getContentResolver(), FIRST_SYNC_PENDING_KEY, String.valueOf(isFirstSyncPending), userId);
    }

    /**
     * Defaults to true, so a setting whose flag was never written counts as pending.
     */
    public static boolean isSyncPendingForSetting(String app, String changedSetting, final int userId) {
        final String settingSyncPendingKey = getKey(app, changedSetting, SYNC_PENDING_STATUS_KEY);
        final String syncStatus = getStringForUser(settingSyncPendingKey, userId, TRUE);
        return TRUE.equalsIgnoreCase(syncStatus);
    }

    public static void setSyncPendingStatusForSetting(String app, String changedSetting, final int userId) {
        LogUtils.logd(TAG, "Setting sync pending status to true for setting: " + changedSetting);
        final String settingSyncPendingKey = getKey(app, changedSetting, SYNC_PENDING_STATUS_KEY);
        MultipleProfileHelper.putStringForProfile(getContentResolver(), settingSyncPendingKey, TRUE, userId);
    }

    /**
     * Returns -1 both when no job id is stored and after clearPendingJobForUser.
     */
    public static int getPendingJobForUser(final int userId) {
        return getIntForUser(PENDING_JOB_ID_KEY, userId, MINUS_ONE);
    }

    public static void setPendingJobForUser(int jobId, final int userId) {
        LogUtils.logd(TAG, String.format("Setting pending job for user %s.", userId));
        MultipleProfileHelper.putIntForProfile(getContentResolver(), PENDING_JOB_ID_KEY, jobId, userId);
    }

    /**
     * Resets the pending job id, the first-sync flag and every app setting entry for the user.
     */
    public static void clearUserInformation(final int userId) {
        clearPendingJobForUser(userId);
        clearFirstSyncStatusForUser(userId);
        clearSettingsInfoForUser(userId);
    }
}
