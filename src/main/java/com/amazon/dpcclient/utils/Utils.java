package com.amazon.dpcclient.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.dpc.settings.contracts.PrivacySettingsContract;
import com.amazon.dpcclient.DPCApplication;

import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class contains common utility methods used in other modules.
 */
public class Utils {
    public static final String SETTINGS_KEY = "settings";
    public static final String AMAZON_FEATURE_FIRE_TV = "amazon.hardware.fire_tv";
    public static final String SETTING_VALUES_MAP = "valuesMap";
    public static final String SETTING_VERSIONS_MAP = "versionsMap";
    public static final String SETTING_VALUE_KEY = "value";
    public static final String SETTING_VERSION_KEY = "currentVersion";
    public static final String SETTING_CHANGED_STATUS_KEY = "settingChanged";
    public static final String SETTINGS_APP = "settingsApp";
    public static final String ADVERTISING_ID_APP = "advertisingIdApp";
    /**
     * The outer map is unmodifiable, but the lists it holds are plain ArrayLists.
     */
    public static final Map<String, List<String>> appSettingsMap;
    public static final String DIRECTED_ID = "directedId";
    public static final String MESSAGE_ID = "messageId";
    public static final String TV_SUFFIX = "TV";
    public static final String[] CLIENT_APPS_LIST = {
            SETTINGS_APP, ADVERTISING_ID_APP
    };
    private static final String TAG = LogUtils.getTag(Utils.class);
    private static final String URI_NULL_COUNTER_METRIC = "UriNull";
    private static final String PROVIDER_COLUMN_NOT_FOUND_COUNTER_METRIC =
            "ColumnNotFoundInProvider";
    private static final String PACKAGE_MAPPING_FOR_APP_NOT_FOUND_COUNTER_METRIC =
            "PackageMappingForAppNotFound";
    private static Random random = new Random();
    private static final String SETTING_CHANGED_BROADCAST_PERMISSION =
            "com.amazon.dpc.permission.SETTINGS_CHANGED";

    static {
        // Class initialization calls isFireTv, which reads DPCApplication.getAppContext(). Utils
        // must therefore not be loaded before the application context is available.
        Map<String, List<String>> tempMap = new HashMap<>();
        List<String> settingsAppSettings = new ArrayList<>(Arrays.asList(
                PrivacySettingsContract.SettingKeys.APP_USAGE_DATA,
                PrivacySettingsContract.SettingKeys.DEVICE_USAGE_DATA));
        if (!Utils.isFireTv()) {
            // Only populate "locationBasedServices" for non-FireTV devices.
            settingsAppSettings.add(PrivacySettingsContract.SettingKeys.LOCATION_BASED_SERVICES);
        }
        tempMap.put(SETTINGS_APP, settingsAppSettings);

        List<String> advertisingAppSettings = new ArrayList<>(
                Arrays.asList(
                        PrivacySettingsContract.SettingKeys.ADVERTISING_ID,
                        PrivacySettingsContract.SettingKeys.INTEREST_BASED_ADS));
        tempMap.put(ADVERTISING_ID_APP, advertisingAppSettings);

        appSettingsMap = Collections.unmodifiableMap(tempMap);
    }

    private Utils() {
        // Utils class cannot be initialized
    }

    /**
     * The method fetches the Uri for a clientApp.
     * @param clientApp name of the client app
     * @return URI for the client app, or null if the client app is unknown
     */
    private static Uri getURIForClientApp(String clientApp) {
        Uri providerUri = null;
        // Only names from CLIENT_APPS_LIST are passed in. Any other name falls through and yields
        // null, which the caller turns into a URISyntaxException.
        switch (clientApp) {
            case SETTINGS_APP:
                providerUri = PrivacySettingsContract.Paths.USAGE_SETTINGS_PATH;
                break;
            case ADVERTISING_ID_APP:
                providerUri = PrivacySettingsContract.Paths.ADVERTISING_SETTINGS_PATH;
                break;
        }
        return providerUri;
    }

    /**
     * This returns a map of map, which contains all the setting values of all client apps.
     * Note: This method calls the client app content providers, thus should not be called on
     * dpcclients main thread.
     * @param userId user whose setting values are queried
     * @return A map of map which contains setting names and values for each client app
     * @throws URISyntaxException thrown when the content providers for the client apps are not found
     * @throws FileNotFoundException thrown when the provider returns no data or lacks the expected
     *                               columns
     */
    private static Map<String, Map<String,String>> getAllSettingValuesForUser(int userId)
        throws URISyntaxException, FileNotFoundException {

        Context context = DPCApplication.getAppContext();
        LogUtils.logd(TAG, String.format("Querying setting values for user %s", userId));
        /**
         * This map contains key value pairs of package name mapped to another map of
         * setting name and setting value pairs.
         */
        Map<String, Map<String,String>> packageSettingValuesMap = new HashMap<>();
        // Any failure for one client app throws and abandons the whole query. The caller gets
        // either every app's settings or none.
        for (String clientApp : CLIENT_APPS_LIST) {
            Map<String, String> appSettingValuesMap = new HashMap<>();
            Uri uri = getURIForClientApp(clientApp);
            // The "null" first argument is the input string reported by URISyntaxException. The
            // message names the client app that has no provider path.
            if (uri == null) {
                MetricsHelper.getInstance().incrementMetricCounter(TAG,
                        URI_NULL_COUNTER_METRIC);
                throw new URISyntaxException("null",
                        String.format("URI is null for %s. Returning.", clientApp));
            }
            String[] projection = {
                    PrivacySettingsContract.ATTRIBUTE_SETTING_NAME,
                    PrivacySettingsContract.ATTRIBUTE_SETTING_VALUE};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // An empty result is treated as a failure, not as an app with no settings. It is
            // counted under the same metric as a missing URI.
            if (cursor == null || cursor.getCount() < 1) {
                if (cursor != null) {
                    cursor.close();
                }
                MetricsHelper.getInstance().incrementMetricCounter(TAG,
                        URI_NULL_COUNTER_METRIC);
                throw new FileNotFoundException(String.format("Provider found no matches for URI: %s.",
                        uri.toString()));
            }
            // Declared here but only assigned and used in the non-Fire TV branch.
            int userIdColumnIndex;
            int settingNameColumnIndex = cursor.getColumnIndex(
                    PrivacySettingsContract.ATTRIBUTE_SETTING_NAME);
            int settingValueColumnIndex = cursor.getColumnIndex(
                    PrivacySettingsContract.ATTRIBUTE_SETTING_VALUE);
            // The -1 from getColumnIndex means the provider's projection lacks the column. The
            // cursor is closed before throwing.
            if (settingNameColumnIndex == -1 || settingValueColumnIndex == -1) {
                cursor.close();
                MetricsHelper.getInstance().incrementMetricCounter(TAG,
                        PROVIDER_COLUMN_NOT_FOUND_COUNTER_METRIC);
                throw new FileNotFoundException(
                        "Columns for setting name and setting value not found for URI: " + uri);
            }

            // The answer is the same for every client app. It decides whether a userId column is
            // required at all.
            if (isFireTv()) {
                // On FireTV, rows are not filtered by a userId column.
                while (cursor.moveToNext()) {
                    String settingName = cursor.getString(settingNameColumnIndex);
                    String settingValue = cursor.getString(settingValueColumnIndex);
                    // Rows with a null name or value are skipped. If a name appears twice, the
                    // later row overwrites the earlier one.
                    if (settingName == null || settingValue == null) {
                        continue;
                    }
                    appSettingValuesMap.put(settingName, settingValue);
                }
            } else {
                userIdColumnIndex = cursor.getColumnIndex(
                        PrivacySettingsContract.ATTRIBUTE_USER_ID);
                // Off Fire TV, the userId column is mandatory, because rows for all users come
                // back and are filtered below.
                if (userIdColumnIndex == -1) {
                    cursor.close();
                    MetricsHelper.getInstance().incrementMetricCounter(TAG,
                            PROVIDER_COLUMN_NOT_FOUND_COUNTER_METRIC);
                    throw new FileNotFoundException("UserId column not found in provider. Returning.");
                }
                while (cursor.moveToNext()) {
                    String settingName = cursor.getString(settingNameColumnIndex);
                    String settingValue = cursor.getString(settingValueColumnIndex);
                    String userIdString = cursor.getString(userIdColumnIndex);
                    if (settingName == null || settingValue == null || userIdString == null) {
                        continue;
                    }
                    // The comparison is on the decimal text of userId. For example, userId 10
                    // matches "10" but not "010".
                    if (userIdString.equalsIgnoreCase(String.valueOf(userId))) {
                        appSettingValuesMap.put(settingName, settingValue);
                    }
                }
            }
            cursor.close();
            // The map is stored even when no row matched this user, so the app appears with no
            // settings.
            packageSettingValuesMap.put(clientApp, appSettingValuesMap);
        }
        return packageSettingValuesMap;
    }

    /**
     * This method will check the device if it has the fireTV feature.
     * @return true if fireTV feature exists; false otherwise
     */
    private static boolean isFireTv() {
        Context context = DPCApplication.getAppContext();
        return context.getPackageManager().hasSystemFeature(AMAZON_FEATURE_FIRE_TV);
    }

    /**
     * This method makes the json payload that is sent to cloud service during sync.
     * For each client app there is a "settings" object which maps each setting name to an
     * object holding its value, current version and whether a sync is pending for it.
     *
     * @param settingValuesMap map of map which contains the setting names and values keyed by client
     *                         apps
     * @param settingVersionsMap map of map which contains the setting names and version keyed by
     *                           client apps
     * @param userId userId for whom the sync is being done
     * @return returns the json payload that is sent to service during sync
     * @throws JSONException thrown when json cannot be constructed
     */
    private static String constructJsonPayload(
            Map<String, Map<String,String>> settingValuesMap,
            Map<String, Map<String, String>> settingVersionsMap,
            int userId)
            throws JSONException {
        LogUtils.logd(TAG, "Constructing JSON payload for sync.");
        JSONObject packageSettings = new JSONObject();
        for (Entry<String, Map<String,String>> entry : settingValuesMap.entrySet()) {
            JSONObject appSettings = new JSONObject();
            JSONObject settings = new JSONObject();
            String appName = entry.getKey();
            for (Entry<String, String> settingEntry : entry.getValue().entrySet()) {
                JSONObject setting = new JSONObject();
                String settingName = settingEntry.getKey();
                String settingValue = settingEntry.getValue();
                // settingVersionsMap must hold an entry for every app in settingValuesMap, or this
                // dereference fails. A setting with no stored version gives null, and putOpt then
                // leaves out "currentVersion".
                String settingVersion = settingVersionsMap.get(appName).get(settingName);
                boolean isSyncPendingForSetting = PersistenceUtils.isSyncPendingForSetting(
                        appName, settingName, userId);
                setting.putOpt(SETTING_VALUE_KEY, settingValue);
                setting.putOpt(SETTING_VERSION_KEY, settingVersion);
                // The boolean is never null, so "settingChanged" is always present.
                setting.putOpt(SETTING_CHANGED_STATUS_KEY, isSyncPendingForSetting);
                settings.putOpt(settingName, setting);
            }
            appSettings.putOpt(SETTINGS_KEY, settings);
            packageSettings.putOpt(appName, appSettings);
        }
        // The resulting shape is
        // {"settingsApp":{"settings":{"appUsageData":{"value":"...","currentVersion":"...","settingChanged":false}}}}.
        return packageSettings.toString();
    }

    /**
     * Check the userId of device to see if it is a valid android user.
     * @param userId userId of the device that needs to be checked
     * @return true, if the user is valid; false otherwise
     */
    public static boolean isValidAndroidUser(int userId) {
        // Only -1 is rejected. Any other value, including other negatives, counts as valid.
        return (userId != -1);
    }

    public static int getRandomNumber(int maxValue) {
        // maxValue must be positive, or nextInt throws IllegalArgumentException. The result lies
        // in 0 to maxValue - 1; for example, 5 gives 0 to 4.
        return random.nextInt(maxValue);
    }

    /**
     * This method parses the server response and creates a map of map.
     * The map contains setting names and values keyed by client app
     * and setting names and versions keyed by client app.
     *
     * @param response string response from server
     * @return map of map with keys SETTING_VALUES_MAP and SETTING_VERSIONS_MAP
     */
    public static Map<String, Map<String, String>>
        getSettingValuesAndVersionsMapFromResponse(String response) {
        LogUtils.logd(TAG, "Getting values and versions from server response.");
        Map<String, Map<String, String>> settingValuesAndVersionsMap;
        // A single try covers the whole response. One malformed app or setting discards everything
        // parsed so far.
        try {
            JSONObject responseJson = new JSONObject(response);
            Iterator<String> packageNames = responseJson.keys();
            Map<String, String> appLevelSettingValues = new HashMap<>();
            Map<String, String> appLevelSettingVersions = new HashMap<>();
            while (packageNames.hasNext()) {
                String clientAppName = packageNames.next();
                // Every top-level key must map to an object with a "settings" object inside, or a
                // JSONException is thrown.
                JSONObject clientAppSettingsJson = responseJson
                        .getJSONObject(clientAppName).getJSONObject(SETTINGS_KEY);
                JSONObject settingValuesJson = new JSONObject();
                JSONObject settingVersionsJson = new JSONObject();
                Iterator<String> settingNames = clientAppSettingsJson.keys();
                while (settingNames.hasNext()) {
                    JSONObject settingJson = new JSONObject();
                    String settingName = settingNames.next();
                    // Both "value" and "currentVersion" are required for every setting.
                    String settingValue = clientAppSettingsJson.getJSONObject(settingName)
                            .getString(SETTING_VALUE_KEY);
                    String settingVersion = clientAppSettingsJson.getJSONObject(settingName)
                            .getString(SETTING_VERSION_KEY);
                    // Values keep their wrapping object, as {"appUsageData":{"value":"x"}}.
                    // Versions are flattened to {"appUsageData":"3"}. removeUnchangedSettingValues
                    // and dispatchSettingChangedIntents read the wrapped form.
                    settingJson.putOpt(SETTING_VALUE_KEY, settingValue);
                    settingValuesJson.putOpt(settingName, settingJson);
                    settingVersionsJson.putOpt(settingName, settingVersion);
                }
                appLevelSettingValues.put(clientAppName, settingValuesJson.toString());
                appLevelSettingVersions.put(clientAppName, settingVersionsJson.toString());
            }
            settingValuesAndVersionsMap = new HashMap<String, Map<String, String>>();
            settingValuesAndVersionsMap.put(SETTING_VALUES_MAP, appLevelSettingValues);
            settingValuesAndVersionsMap.put(SETTING_VERSIONS_MAP, appLevelSettingVersions);
        } catch (JSONException e) {
            LogUtils.loge(TAG, e.getMessage());
            // On failure, the caller gets an immutable empty map. Lookups of SETTING_VALUES_MAP or
            // SETTING_VERSIONS_MAP then return null.
            settingValuesAndVersionsMap = Collections.<String, Map<String, String>>emptyMap();
        }
        return settingValuesAndVersionsMap;
    }

    /**
     * Changed setting values are obtained by comparing settingValuesMap with the last known
     * setting values on the device.
     * @param settingValuesMap setting values obtained from the server
     * @param userId user id to compare the values with.
     * @return a map of client app names to JSON strings of the changed setting values
     * @throws JSONException thrown when a setting values JSON cannot be parsed
     */
    public static Map<String, String> removeUnchangedSettingValues(
            Map<String, String> settingValuesMap, int userId) throws JSONException {
        Map<String, String> changedSettingValuesMap = new HashMap<>();
        for (Entry<String, String> entry : settingValuesMap.entrySet()) {
            String appName = entry.getKey();
            // Each value must be a JSON string in the wrapped form built by
            // getSettingValuesAndVersionsMapFromResponse. A malformed one throws and stops the
            // whole method.
            JSONObject appSettingValuesJson = new JSONObject(entry.getValue());
            JSONObject changedAppSettingValuesJson = new JSONObject();
            Iterator<String> settingNames = appSettingValuesJson.keys();
            while (settingNames.hasNext()) {
                String settingName = settingNames.next();
                String newSettingValue =
                        appSettingValuesJson.getJSONObject(settingName).getString(SETTING_VALUE_KEY);
                boolean isChanged =
                        PersistenceUtils.hasSettingValueChangedForUser(appName, settingName,
                                newSettingValue, userId);
                if (isChanged) {
                    // The entire setting object is copied, not just its value string.
                    changedAppSettingValuesJson.put(settingName,
                            appSettingValuesJson.getJSONObject(settingName));
                }
            }
            // Apps with no changed settings still get an entry of "{}".
            // dispatchSettingChangedIntents skips those entries.
            changedSettingValuesMap.put(appName, changedAppSettingValuesJson.toString());
        }
        return changedSettingValuesMap;
    }

    /**
     * This method dispatches setting changed intents for each client application in the map.
     * The broadcasts need the intended clientapps receivers to be registered in their manifest
     * with the action name : "com.amazon.dpcclient.settings.changed.cloud" and permission
     * name : com.amazon.dpc.permission.SETTINGS_CHANGED.
     * Client apps with no setting values in their JSON are skipped.
     * @param settingValuesMap map of client app names and setting values JSON
     * @param userId user the setting values belong to
     */
    public static void dispatchSettingChangedIntents(Map<String, String> settingValuesMap,
            int userId) {
        Context context = DPCApplication.getAppContext();
        for (Entry<String, String> entry: settingValuesMap.entrySet()) {
            String appName = entry.getKey();
            // On Fire TV, the resource name gets the suffix, so "settingsApp" becomes
            // "settingsAppTV". The log message below also uses the suffixed name.
            if (Utils.isFireTv()) {
                appName = appName.concat(TV_SUFFIX);
            }
            try {
                String jsonToBroadcast = entry.getValue();
                // Empty JSON means nothing changed for this app, so no broadcast is sent.
                // Unparseable JSON is logged in the catch below, and only this app is skipped.
                if (new JSONObject(jsonToBroadcast).length() == 0) {
                    continue;
                }
                // getIdentifier returns 0 when no string resource has that name. getString(0) then
                // throws Resources.NotFoundException, which is caught below so the remaining apps
                // are still processed.
                int resourceIdentifier = context.getResources().getIdentifier(appName, "string",
                        context.getPackageName());
                String packageName = context.getResources().getString(resourceIdentifier);
                Intent intent = new Intent(Constants.SETTINGS_CHANGED_ON_CLOUD_INTENT);
                // The intent is limited to the mapped package. Its receivers must hold the
                // SETTINGS_CHANGED permission to get it.
                intent.setPackage(packageName);
                intent.putExtra("settings", jsonToBroadcast);
                intent.putExtra("userId", userId);
                context.sendBroadcast(intent, SETTING_CHANGED_BROADCAST_PERMISSION);
                LogUtils.logi(TAG, String.format("Intent dispatched to :%s ", packageName));
            } catch (Resources.NotFoundException nfe) {
                LogUtils.loge(TAG, String.format("Package mapping for %s not found.", appName), nfe);
                MetricsHelper.getInstance().incrementMetricCounter(TAG,
                        PACKAGE_MAPPING_FOR_APP_NOT_FOUND_COUNTER_METRIC);
            } catch (JSONException e) {
                LogUtils.loge(TAG, e.getMessage());
            }
        }
    }

    /**
     * This method constructs the JSON payload which has the current user setting values and
     * versions and whether the sync for the setting is pending.
     * This method calls the client content provider methods and should be called from a non-main thread.
     * @return the JSON payload constructed for the sync request
     * @throws JSONException thrown when the payload cannot be constructed
     * @throws FileNotFoundException thrown when provider does not have data for a user
     * @throws URISyntaxException thrown when provider is not present for a client app
     */
    public static String getCurrentSettingsInfoForUser(int userId) throws JSONException,
            FileNotFoundException, URISyntaxException {
        // Provider values are read first. If a provider fails, stored versions are never loaded
        // and no payload is built.
        Map<String, Map<String, String>> settingValuesMap = getAllSettingValuesForUser(userId);
        Map<String, Map<String, String>> settingVersionsMap =
                PersistenceUtils.getAllSettingVersionsForUser(userId);
        return constructJsonPayload(settingValuesMap, settingVersionsMap, userId);
    }
}
