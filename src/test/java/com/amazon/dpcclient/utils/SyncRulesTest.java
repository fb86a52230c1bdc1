/*
 * Checks rules of the Utils and PersistenceUtils sync helpers without a sync service. A reply
 * lacking versions must parse to nothing. A cleared version must read as 1 and be bumped to 2. An
 * app whose settings all match the stored values must get no broadcast.
 */
package com.amazon.dpcclient.utils;

import static com.amazon.dpcclient.host.Device.broadcastsTo;
import static com.amazon.dpcclient.host.Device.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    @Test
    public void malformedServiceAnswerGivesTheEmptyMap() {
        // The reply has a value but no currentVersion, and the whole map comes back empty instead
        // of partly filled.
        assertTrue(Utils.getSettingValuesAndVersionsMapFromResponse(
                "{\"settingsApp\":{\"settings\":{\"appUsageData\":{\"value\":\"on\"}}}}").isEmpty());
    }

    @Test
    public void clearedVersionReadsAsOneAndTheFirstLocalChangeStoresTwo() {
        // Clearing stores "-1" as the version. Reading all versions reports it as "1", and the
        // first local change stores "2", giving -1, then 1, then 2.
        PersistenceUtils.clearUserInformation(0);
        assertEquals("-1", stored("settingsApp:appUsageData:currentVersion", 0));
        assertEquals("1", PersistenceUtils.getAllSettingVersionsForUser(0).get("settingsApp").get("appUsageData"));

        PersistenceUtils.updateSettingVersionForUser("settingsApp", "appUsageData", 0);
        assertEquals("2", stored("settingsApp:appUsageData:currentVersion", 0));
    }

    @Test
    public void appWithNoChangedSettingGetsNoBroadcast() throws Exception {
        // The stored "on" equals the incoming value, so the app's object shrinks to "{}" and
        // dispatching sends no broadcast for it.
        PersistenceUtils.updateSettingValueForUser("settingsApp", "appUsageData", "on", 0);
        Map<String, String> changed = Utils.removeUnchangedSettingValues(Collections.singletonMap(
                "settingsApp", "{\"appUsageData\":{\"value\":\"on\"}}"), 0);

        Utils.dispatchSettingChangedIntents(changed, 0);

        assertEquals("{}", changed.get("settingsApp"));
        assertTrue(broadcastsTo("com.amazon.dpc.settings.usage").isEmpty());
    }
}
