/*
 * Runs the three sync jobs end to end against a local sync service: the first sync after an
 * account is added, the publish of a device change, and the pull of a cloud change. Setup starts
 * the service, registers an adult on profile 0 and delivers account-added, so every test begins
 * with a first-sync job scheduled. runScheduled executes a job and waits for it to call
 * jobFinished. Results are checked in three places: what the service now holds, what the app
 * stored per profile, and the broadcasts sent to the client apps' packages. The service is closed
 * after each test.
 */
package com.amazon.dpcclient.action;

import static com.amazon.dpcclient.host.Device.accountAdded;
import static com.amazon.dpcclient.host.Device.broadcast;
import static com.amazon.dpcclient.host.Device.broadcastsTo;
import static com.amazon.dpcclient.host.Device.deviceChange;
import static com.amazon.dpcclient.host.Device.logged;
import static com.amazon.dpcclient.host.Device.putSetting;
import static com.amazon.dpcclient.host.Device.registerAccount;
import static com.amazon.dpcclient.host.Device.runScheduled;
import static com.amazon.dpcclient.host.Device.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobService;
import android.content.Intent;

import com.amazon.dpc.settings.contracts.PrivacySettingsContract;
import com.amazon.dpcclient.host.ClientSettingsProvider;
import com.amazon.dpcclient.host.Device;
import com.amazon.dpcclient.host.SyncService;
import com.amazon.dpcclient.utils.Constants;
import com.amazon.dpcclient.utils.PersistenceUtils;
import com.amazon.dpcclient.utils.SettingsSyncUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private static final String ACCOUNT = "amzn1.account.adult";
    private static final String USAGE_PACKAGE = "com.amazon.dpc.settings.usage";
    private static final String ADS_PACKAGE = "com.amazon.dpc.settings.advertising";

    private SyncService service;
    private ClientSettingsProvider[] clientApps;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        service = Device.startSyncService();
        registerAccount(ACCOUNT, 0, "ADULT");
        broadcast(accountAdded(ACCOUNT));
    }

    /**
     * Provider 0 answers for the settings app and provider 1 for the advertising app. One row
     * belongs to profile 10 instead of 0.
     */
    private void installClientApps() {
        clientApps = Device.installClientApps();
        putSetting(clientApps[0], "appUsageData", "on", 0);
        putSetting(clientApps[0], "deviceUsageData", "off", 0);
        putSetting(clientApps[0], "locationBasedServices", "on", 0);
        putSetting(clientApps[0], "appUsageData", "off", 10);
        putSetting(clientApps[1], "advertisingId", "ad-1", 0);
        putSetting(clientApps[1], "interestBasedAds", "true", 0);
    }

    @After
    public void tearDown() {
        service.close();
    }

    /** What the service holds for the account's app, asked as another device that changes nothing. */
    private JSONObject cloud(String app) throws Exception {
        // Sending an empty settings object for the app changes nothing on the service. The reply
        // carries the service's current settings for that app.
        String answer = SettingsSyncUtils.syncSettingsForUser(ACCOUNT, Constants.SYNC_SETTINGS_METHOD,
                "{\"" + app + "\":{\"settings\":{}}}");
        return new JSONObject(answer).getJSONObject(app).getJSONObject("settings");
    }

    private static void assertFinished(JobService job, boolean rescheduled) {
        // Passes only if the job called jobFinished, with a reschedule flag equal to the expected
        // one.
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals(rescheduled, shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void firstSyncPostsTheDeviceValuesStoresTheAnswerAndTellsTheClientApps() throws Exception {
        installClientApps();
        // A successful first sync must finish without asking for a reschedule.
        assertFinished(runScheduled(RegisterSettingsAction.class), false);

        JSONObject usage = cloud("settingsApp");
        assertEquals("on", usage.getJSONObject("appUsageData").getString("value"));
        assertEquals("on", usage.getJSONObject("locationBasedServices").getString("value"));
        assertEquals("ad-1", cloud("advertisingIdApp").getJSONObject("advertisingId").getString("value"));
        // The service's reply is stored per profile under app:setting:value, :currentVersion and
        // :syncPending. A value that came in with the first sync is at version "1" and not
        // pending.
        assertEquals("off", stored("settingsApp:deviceUsageData:value", 0));
        assertEquals("1", stored("settingsApp:deviceUsageData:currentVersion", 0));
        assertEquals("false", stored("settingsApp:deviceUsageData:syncPending", 0));
        // Each client app's package gets exactly one cloud-changed broadcast. Its settings extra
        // is a JSON object keyed by setting name, holding the values.
        List<Intent> usageBroadcasts = broadcastsTo(USAGE_PACKAGE);
        assertEquals(1, usageBroadcasts.size());
        assertEquals("com.amazon.dpcclient.settings.changed.cloud", usageBroadcasts.get(0).getAction());
        assertEquals("on", new JSONObject(usageBroadcasts.get(0).getStringExtra("settings"))
                .getJSONObject("appUsageData").getString("value"));
        assertEquals(1, broadcastsTo(ADS_PACKAGE).size());
        // A finished first sync clears its flag and sets the pending job id back to "-1".
        assertEquals("false", stored(PersistenceUtils.FIRST_SYNC_PENDING_KEY, 0));
        assertEquals("-1", stored(PersistenceUtils.PENDING_JOB_ID_KEY, 0));
    }

    @Test
    public void deviceChangeIsPublishedWithItsNewVersion() throws Exception {
        installClientApps();
        runScheduled(RegisterSettingsAction.class);
        // The new value is put in the provider and then announced by broadcast, as a client app
        // does when a user changes it.
        putSetting(clientApps[0], "appUsageData", "off", 0);
        broadcast(deviceChange("settingsApp", "appUsageData", "off").putExtra("userId", 0));

        // The publish raises the service's version from 1 to 2 without a further broadcast to the
        // usage app. It also clears the pending flag and the job id.
        assertFinished(runScheduled(SettingChangedOnDeviceAction.class), false);

        JSONObject appUsage = cloud("settingsApp").getJSONObject("appUsageData");
        assertEquals("off", appUsage.getString("value"));
        assertEquals("2", appUsage.getString("currentVersion"));
        assertEquals(1, broadcastsTo(USAGE_PACKAGE).size());
        assertEquals("false", stored("settingsApp:appUsageData:syncPending", 0));
        assertEquals("-1", stored(PersistenceUtils.PENDING_JOB_ID_KEY, 0));
    }

    @Test
    public void cloudChangeReachesTheOwningAppAndIsAcknowledged() throws Exception {
        installClientApps();
        runScheduled(RegisterSettingsAction.class);
        // Posts interestBasedAds as "false" at version 5 with settingChanged true, as another
        // device would, before the cloud message arrives.
        SettingsSyncUtils.syncSettingsForUser(ACCOUNT, Constants.SYNC_SETTINGS_METHOD,
                "{\"advertisingIdApp\":{\"settings\":{\"interestBasedAds\":"
                        + "{\"value\":\"false\",\"currentVersion\":\"5\",\"settingChanged\":true}}}}");
        broadcast(new Intent("com.amazon.dcp.messaging.topic.DPCService.SettingChanged")
                .putExtra("accountId", ACCOUNT).putExtra("messageId", "message-7"));

        assertFinished(runScheduled(SettingChangedOnCloudAction.class), false);

        List<Intent> adsBroadcasts = broadcastsTo(ADS_PACKAGE);
        // The ads app's first broadcast came from the first sync. The second carries only the
        // changed setting, with just its value, while the store keeps both value and version 5.
        assertEquals(2, adsBroadcasts.size());
        assertEquals("{\"interestBasedAds\":{\"value\":\"false\"}}", adsBroadcasts.get(1).getStringExtra("settings"));
        assertEquals("false", stored("advertisingIdApp:interestBasedAds:value", 0));
        assertEquals("5", stored("advertisingIdApp:interestBasedAds:currentVersion", 0));
        String ack = "Queued message for " + ACCOUNT + " on DPCService.SettingChanged.Acknowledgement: "
                + "Message: message-7 has been been delivered for user: " + ACCOUNT + ".";
        // The acknowledgement is logged from another thread, so the test polls every 20 ms for up
        // to 250 tries, about 5 seconds.
        for (int wait = 0; wait < 250 && !logged("DeviceMessaging", ack); wait++) {
            Thread.sleep(20);
        }
        assertTrue(logged("DeviceMessaging", ack));
    }

    @Test
    public void failedSyncsFinishWithOrWithoutAReschedule() throws Exception {
        // Only the settings app's provider exists here. The first sync logs UriNull and finishes
        // without a reschedule.
        putSetting(Robolectric.setupContentProvider(ClientSettingsProvider.class,
                PrivacySettingsContract.AUTHORITY_SETTINGS_APP), "appUsageData", "on", 0);
        assertFinished(runScheduled(RegisterSettingsAction.class), false);
        assertTrue(logged("Metrics", "counters={UriNull=1.0}"));

        installClientApps();
        // With the service closed the exchange fails, and the job finishes asking for a
        // reschedule.
        service.close();
        assertFinished(runScheduled(RegisterSettingsAction.class), true);

        service = Device.startSyncService();
        // Once the account is removed, the job finishes without a reschedule and posts nothing, so
        // the service holds no settings for the app.
        Device.removeAccount(ACCOUNT);
        assertFinished(runScheduled(RegisterSettingsAction.class), false);
        assertEquals(0, cloud("settingsApp").length());

        // Stopping a job returns true and leaves it marked finished with a reschedule.
        JobService stopped = Robolectric.buildService(RegisterSettingsAction.class).create().get();
        assertTrue(stopped.onStopJob(Device.parameters(Device.scheduled(RegisterSettingsAction.class))));
        assertFinished(stopped, true);
    }
}
