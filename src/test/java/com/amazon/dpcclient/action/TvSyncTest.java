/*
 * Checks the first sync on a device that reports the TV system feature. Settings are sent only to
 * the TV client packages, and locationBasedServices is left out of both the broadcast and the
 * stored values. Provider rows here carry no user id, and the sync must still finish without a
 * reschedule.
 */
package com.amazon.dpcclient.action;

import static com.amazon.dpcclient.host.Device.broadcastsTo;
import static com.amazon.dpcclient.host.Device.putSetting;
import static com.amazon.dpcclient.host.Device.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.dpcclient.host.ClientSettingsProvider;
import com.amazon.dpcclient.host.Device;
import com.amazon.dpcclient.host.SyncService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Its own class: the app decides once per process, when Utils loads, whether it runs on a TV. */
@RunWith(RobolectricTestRunner.class)
public class TvSyncTest {

    @Test
    public void tvSyncsWithoutLocationOrUserRowsAndTellsTheTvApps() throws Exception {
        // Set before the service, the account and any broadcast, so the app sees the feature the
        // first time it looks.
        shadowOf(Device.app().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        try (SyncService service = Device.startSyncService()) {
            Device.registerAccount("amzn1.account.tv", 0, "ADULT");
            ClientSettingsProvider[] clientApps = Device.installClientApps();
            // A null userId leaves the row's user id column empty, unlike the profile-0 rows of
            // the other tests.
            putSetting(clientApps[0], "appUsageData", "on", null);
            putSetting(clientApps[0], "deviceUsageData", "off", null);
            putSetting(clientApps[0], "locationBasedServices", "on", null);
            putSetting(clientApps[1], "advertisingId", "ad-tv", null);
            putSetting(clientApps[1], "interestBasedAds", "true", null);
            Device.broadcast(Device.accountAdded("amzn1.account.tv"));

            assertFalse(shadowOf(Device.runScheduled(RegisterSettingsAction.class)).getIsRescheduleNeeded());

            JSONObject usage = new JSONObject(broadcastsTo("com.amazon.dpc.settings.usage.tv").get(0)
                    .getStringExtra("settings"));
            assertEquals("on", usage.getJSONObject("appUsageData").getString("value"));
            // The provider held locationBasedServices, but it reaches neither the TV app's
            // broadcast nor profile 0's store.
            assertFalse(usage.has("locationBasedServices"));
            assertNull(stored("settingsApp:locationBasedServices:value", 0));
            assertEquals(1, broadcastsTo("com.amazon.dpc.settings.advertising.tv").size());
            // The phone usage package gets nothing on a TV.
            assertTrue(broadcastsTo("com.amazon.dpc.settings.usage").isEmpty());
        }
    }
}
