/*
 * Static helpers that play the host device in Robolectric tests. They register accounts and roles,
 * install client settings providers, send broadcasts and run scheduled jobs, and they read back
 * what the app stored, broadcast or logged. Everything goes through Android APIs on the
 * Robolectric application, so the app sees the same services and data. broadcast idles the main
 * looper, so receivers have run when it returns. runScheduled polls instead, because jobs finish
 * on other threads. Tests usually call reset, startSyncService and registerAccount before sending
 * broadcasts.
 */
package com.amazon.dpcclient.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.dpc.settings.contracts.PrivacySettingsContract;
import com.amazon.dpcclient.utils.MultipleProfileUtils;
import com.amazon.dpcclient.utils.PersistenceUtils;
import com.amazon.dpcclient.utils.SettingsSyncUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's side of a device, for the tests and the start: accounts, profiles, client apps'
 * providers, broadcasts and the job scheduler, set up only through Android and the stand-ins.
 */
public final class Device {
    /**
     * Adding and removing must use the same account type, or removeAccount will not find the
     * account.
     */
    private static final String ACCOUNT_TYPE = "com.amazon.account";

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app keeps one MultipleProfileUtils for its process; Robolectric's process outlives a
     * test, so it is dropped for each test's new application.
     */
    public static void reset() throws ReflectiveOperationException {
        // getDeclaredField throws NoSuchFieldException, a ReflectiveOperationException, if the
        // field is absent. The null is written to the static field, so the receiver argument is
        // null.
        final Field instance = MultipleProfileUtils.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the sync service stand-in and points the app's dpc.endpoint setting at it. */
    public static SyncService startSyncService() throws IOException, GeneralSecurityException {
        final SyncService service = SyncService.start();
        // The property is process-wide. It stays set after the service is closed, until the next
        // start overwrites it.
        System.setProperty(SettingsSyncUtils.ENDPOINT_PROPERTY, service.endpoint());
        return service;
    }

    /** Registers the account as the primary account of the profile, with the profile's role. */
    public static void registerAccount(final String directedId, final int profileId, final String role) {
        final Bundle userData = new Bundle();
        // The profile id is kept as a string in the account's user data under primaryProfile. The
        // role is written separately into that profile's settings, so the role outlives the
        // account.
        userData.putString("primaryProfile", String.valueOf(profileId));
        AccountManager.get(app()).addAccountExplicitly(new Account(directedId, ACCOUNT_TYPE), null, userData);
        MultipleProfileHelper.putStringForProfile(app().getContentResolver(), PersistenceUtils.USER_ROLE, role, profileId);
    }

    public static void removeAccount(final String directedId) {
        AccountManager.get(app()).removeAccountExplicitly(new Account(directedId, ACCOUNT_TYPE));
    }

    /** Registers both client apps' providers; each row is settingName, settingValue, userId. */
    public static ClientSettingsProvider[] installClientApps() {
        // Both providers use the same class under different authorities, and each instance keeps
        // its own rows.
        return new ClientSettingsProvider[] {
                Robolectric.setupContentProvider(ClientSettingsProvider.class, PrivacySettingsContract.AUTHORITY_SETTINGS_APP),
                Robolectric.setupContentProvider(ClientSettingsProvider.class, PrivacySettingsContract.AUTHORITY_ADVERTISING_ID_APP)};
    }

    public static void putSetting(final ClientSettingsProvider provider, final String name,
                                  final String value, final Integer userId) {
        final ContentValues row = new ContentValues();
        row.put(PrivacySettingsContract.ATTRIBUTE_SETTING_NAME, name);
        row.put(PrivacySettingsContract.ATTRIBUTE_SETTING_VALUE, value);
        // A null userId stores a null user id, not the string "null".
        row.put(PrivacySettingsContract.ATTRIBUTE_USER_ID, userId == null ? null : String.valueOf(userId));
        provider.insert(null, row);
    }

    public static void broadcast(final Intent intent) {
        app().sendBroadcast(intent);
        // Idling the main looper runs the receivers queued by sendBroadcast before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent accountAdded(final String directedId) {
        return new Intent("com.amazon.identity.auth.account.added.on.device")
                .putExtra("com.amazon.dcp.sso.extra.account.directed_id", directedId);
    }

    public static Intent deviceChange(final String app, final String setting, final String value) {
        return new Intent("com.amazon.dpcclient.settings.changed.device")
                .putExtra("appName", app).putExtra("settingName", setting).putExtra("settingValue", value);
    }

    public static List<JobInfo> jobs() {
        return app().getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    /** The job scheduled for the service. */
    public static JobInfo scheduled(final Class<? extends JobService> service) {
        for (JobInfo job : jobs()) {
            // Matches by class name and returns the first match, in the scheduler's list order.
            if (job.getService().getClassName().equals(service.getName())) {
                return job;
            }
        }
        // Throws instead of returning null, so a missing job fails at the lookup.
        throw new AssertionError("No job scheduled for " + service.getSimpleName());
    }

    /** Runs the scheduled job of the service as the host does, and waits for it to finish. */
    public static <T extends JobService> T runScheduled(final Class<T> service) throws InterruptedException {
        // A new service instance is built for each run. It receives only the scheduled job's id
        // and extras.
        final T jobService = Robolectric.buildService(service).create().get();
        jobService.onStartJob(parameters(scheduled(service)));
        // Polls every 20 ms for up to 500 tries, about 10 seconds, then fails if jobFinished was
        // never called.
        for (int wait = 0; wait < 500 && !shadowOf(jobService).getIsJobFinished(); wait++) {
            Thread.sleep(20);
        }
        if (!shadowOf(jobService).getIsJobFinished()) {
            throw new AssertionError(service.getSimpleName() + " did not finish");
        }
        return jobService;
    }

    public static JobParameters parameters(final JobInfo job) {
        // Only the job id and extras are filled in. Every other argument is null, zero or false.
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
    }

    /** What the app stored for the profile under the name. */
    public static String stored(final String name, final int profileId) {
        // The tests read a null result as a name never written for that profile.
        return MultipleProfileHelper.getStringForProfile(app().getContentResolver(), name, profileId);
    }

    public static List<Intent> broadcastsTo(final String packageName) {
        // Only broadcasts with an explicit target package are returned, in the order they were
        // sent. Broadcasts the tests send with Device.broadcast have no package.
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> packageName.equals(intent.getPackage())).collect(Collectors.toList());
    }

    public static boolean logged(final String tag, final String text) {
        // Substring match against every line logged under the tag so far.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }
}
