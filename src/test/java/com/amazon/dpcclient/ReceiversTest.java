/*
 * Drives the app's broadcast receivers as the host would: it sends intents through
 * Device.broadcast, then checks the jobs left in the JobScheduler and the per-profile values the
 * app stored. Each test first drops the app's cached MultipleProfileUtils instance and adds a user
 * with id 10, so the app sees profiles 0 and 10. Accounts are registered with a profile and a
 * role. The receivers act for adult roles and skip child roles or intents that lack the ids they
 * need. Stored values are read back as strings, so numbers and flags compare as "-1", "4" or
 * "true".
 */
package com.amazon.dpcclient;

import static com.amazon.dpcclient.host.Device.accountAdded;
import static com.amazon.dpcclient.host.Device.broadcast;
import static com.amazon.dpcclient.host.Device.deviceChange;
import static com.amazon.dpcclient.host.Device.jobs;
import static com.amazon.dpcclient.host.Device.logged;
import static com.amazon.dpcclient.host.Device.registerAccount;
import static com.amazon.dpcclient.host.Device.scheduled;
import static com.amazon.dpcclient.host.Device.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.UserManager;

import com.amazon.dpcclient.action.RegisterSettingsAction;
import com.amazon.dpcclient.action.SettingChangedOnCloudAction;
import com.amazon.dpcclient.action.SettingChangedOnDeviceAction;
import com.amazon.dpcclient.host.Device;
import com.amazon.dpcclient.utils.PersistenceUtils;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Directed id registered as the primary account of profile 0 in most tests.
     */
    private static final String ADULT = "amzn1.account.adult";

    @Before
    public void setUp() throws ReflectiveOperationException {
        // The reset must run before any receiver does, because the app keeps the cached instance
        // for the whole process.
        Device.reset();
        // The second user id of 10 must match the profile ids passed to registerAccount and stored
        // below.
        shadowOf(Device.app().getSystemService(UserManager.class)).addUser(10, "second", 0);
    }

    @Test
    public void accountAddedForAnAdultSchedulesTheFirstSync() {
        registerAccount(ADULT, 0, "ADULT");
        broadcast(accountAdded(ADULT));

        // scheduled throws an AssertionError when no job exists for the class, so this line also
        // proves that exactly such a job was scheduled.
        JobInfo job = scheduled(RegisterSettingsAction.class);
        assertEquals(ADULT, job.getExtras().getString("directedId"));
        // The first sync waits for an unmetered network and is persisted across reboots. Its id is
        // stored as the profile's pending job id.
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertTrue(job.isPersisted());
        assertEquals(String.valueOf(job.getId()), stored(PersistenceUtils.PENDING_JOB_ID_KEY, 0));
        assertEquals("true", stored(PersistenceUtils.FIRST_SYNC_PENDING_KEY, 0));
    }

    @Test
    public void accountAddedWithoutDirectedIdOrForAChildSchedulesNothing() {
        // Without the directed-id extra, the receiver only adds one to a counter in the Metrics
        // log.
        broadcast(new Intent("com.amazon.identity.auth.account.added.on.device"));
        assertTrue(logged("Metrics", "counters={DirectedIdNullInMAPIntent=1.0}"));

        // A child account on profile 10 gets no job, and neither first-sync key is ever written
        // for that profile, so both read as null.
        registerAccount("amzn1.account.child", 10, "CHILD");
        broadcast(accountAdded("amzn1.account.child"));

        assertTrue(jobs().isEmpty());
        assertNull(stored(PersistenceUtils.FIRST_SYNC_PENDING_KEY, 10));
        assertNull(stored(PersistenceUtils.PENDING_JOB_ID_KEY, 10));
    }

    @Test
    public void accountRemovedClearsOnlyAdultsWithoutAnAccount() {
        registerAccount(ADULT, 0, "ADULT");
        registerAccount("amzn1.account.removed", 10, "ADULT");
        // Both adults get a first sync scheduled. Profile 10 also gets a device change stored, so
        // the removal below has a value, flag and version to clear.
        broadcast(accountAdded(ADULT));
        broadcast(accountAdded("amzn1.account.removed"));
        broadcast(deviceChange("settingsApp", "appUsageData", "off").putExtra("userId", 10));
        // Only the account is removed here. Its role and stored values stay until the
        // account-removed broadcast is handled.
        Device.removeAccount("amzn1.account.removed");

        // The broadcast names no account, so the receiver must itself work out which adult
        // profiles no longer have one.
        broadcast(new Intent("com.amazon.identity.auth.account.removed.on.device"));

        // Profile 10's job id and setting version fall back to "-1", and its value, sync flag and
        // first-sync flag are deleted. Profile 0, whose account still exists, keeps its flag and a
        // job id of 0 or more.
        assertEquals("-1", stored(PersistenceUtils.PENDING_JOB_ID_KEY, 10));
        assertNull(stored(PersistenceUtils.FIRST_SYNC_PENDING_KEY, 10));
        assertNull(stored("settingsApp:appUsageData:value", 10));
        assertNull(stored("settingsApp:appUsageData:syncPending", 10));
        assertEquals("-1", stored("settingsApp:appUsageData:currentVersion", 10));
        assertEquals("true", stored(PersistenceUtils.FIRST_SYNC_PENDING_KEY, 0));
        assertTrue(Integer.parseInt(stored(PersistenceUtils.PENDING_JOB_ID_KEY, 0)) >= 0);
    }

    @Test
    public void bootReschedulesPendingFirstSyncsWithTheirJobIds() {
        registerAccount(ADULT, 0, "ADULT");
        registerAccount("amzn1.account.synced", 10, "ADULT");
        broadcast(accountAdded(ADULT));
        int jobId = scheduled(RegisterSettingsAction.class).getId();
        // Profile 10 is marked as already synced, and all jobs are cancelled, so only what the
        // boot handling schedules remains.
        PersistenceUtils.updateFirstSyncPendingStatusForUser(false, 10);
        Device.app().getSystemService(JobScheduler.class).cancelAll();

        // After boot exactly one job exists. It is profile 0's first sync, for the same account,
        // reusing the stored job id, with a minimum delay under one hour.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1, jobs().size());
        JobInfo job = scheduled(RegisterSettingsAction.class);
        assertEquals(jobId, job.getId());
        assertEquals(ADULT, job.getExtras().getString("directedId"));
        assertTrue(job.getMinLatencyMillis() < 3600 * 1000);
    }

    @Test
    public void settingChangedOnDeviceStoresItAndSchedulesThePublish() throws Exception {
        registerAccount(ADULT, 0, "ADULT");
        // Seeds profile 0 with value "on" at version "3" for settingsApp's appUsageData. The two
        // maps are keyed by app name, and each holds a JSON object of values and a JSON object of
        // versions respectively.
        PersistenceUtils.updateSettingsInfoAndSyncStatusForUser(
                Collections.singletonMap("settingsApp", "{\"appUsageData\":{\"value\":\"on\"}}"),
                Collections.singletonMap("settingsApp", "{\"appUsageData\":\"3\"}"), 0);

        // Two changes, to "off" and back to "on", leave the value at "on" and raise the version
        // from "3" only to "4". They also leave a single publish job, with a 10-second minimum
        // delay, carrying the account.
        broadcast(deviceChange("settingsApp", "appUsageData", "off").putExtra("userId", 0));
        broadcast(deviceChange("settingsApp", "appUsageData", "on").putExtra("userId", 0));

        assertEquals("on", stored("settingsApp:appUsageData:value", 0));
        assertEquals("4", stored("settingsApp:appUsageData:currentVersion", 0));
        assertEquals("true", stored("settingsApp:appUsageData:syncPending", 0));
        JobInfo job = scheduled(SettingChangedOnDeviceAction.class);
        assertEquals(1, jobs().size());
        assertEquals(10 * 1000, job.getMinLatencyMillis());
        assertEquals(ADULT, job.getExtras().getString("directedId"));
        assertEquals(String.valueOf(job.getId()), stored(PersistenceUtils.PENDING_JOB_ID_KEY, 0));
    }

    @Test
    public void settingChangedOnDeviceChecksItsInput() {
        // No account is registered yet, so the receiver only counts
        // SettingChangedNoRegisteredUser.
        broadcast(deviceChange("settingsApp", "appUsageData", "off"));
        assertTrue(logged("Metrics", "counters={SettingChangedNoRegisteredUser=1.0}"));

        registerAccount(ADULT, 0, "ADULT");
        // A null setting value is ignored: nothing is stored and no job is scheduled.
        broadcast(deviceChange("settingsApp", "appUsageData", null));
        assertTrue(jobs().isEmpty());
        assertNull(stored("settingsApp:appUsageData:value", 0));

        // This intent has no userId extra, yet the change is stored for profile 0 and published
        // for that profile's account.
        broadcast(deviceChange("settingsApp", "appUsageData", "off"));
        assertEquals("off", stored("settingsApp:appUsageData:value", 0));
        assertEquals(ADULT, scheduled(SettingChangedOnDeviceAction.class).getExtras().getString("directedId"));
    }

    @Test
    public void cloudMessageSchedulesTheCloudSyncOnlyWithAnAccount() {
        registerAccount(ADULT, 0, "ADULT");
        // Without an accountId extra the cloud message schedules nothing and records no job id.
        // With it, the job carries both the account and the message id.
        broadcast(new Intent("com.amazon.dcp.messaging.topic.DPCService.SettingChanged")
                .putExtra("messageId", "message-1"));
        assertTrue(jobs().isEmpty());
        assertNull(stored(PersistenceUtils.PENDING_JOB_ID_KEY, 0));

        broadcast(new Intent("com.amazon.dcp.messaging.topic.DPCService.SettingChanged")
                .putExtra("accountId", ADULT).putExtra("messageId", "message-1"));

        JobInfo job = scheduled(SettingChangedOnCloudAction.class);
        assertEquals(ADULT, job.getExtras().getString("directedId"));
        assertEquals("message-1", job.getExtras().getString("messageId"));
        assertEquals(String.valueOf(job.getId()), stored(PersistenceUtils.PENDING_JOB_ID_KEY, 0));
    }
}
