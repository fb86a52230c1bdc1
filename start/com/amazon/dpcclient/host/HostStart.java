/*
 * Runs one first sync of the whole app as a single test and prints the outcome, built only from
 * Device helpers. The service is started first, so the endpoint property is set before the app
 * sends anything, and try-with-resources closes it after printing.
 */
package com.amazon.dpcclient.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobService;
import android.content.Intent;

import com.amazon.dpcclient.action.RegisterSettingsAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric plays the Android host that creates the app from its manifest,
 * and this class does the rest of the host's part. It starts the sync service stand-in, registers
 * an adult account for profile 0, gives the two client apps' providers a few values, delivers the
 * account-added broadcast, runs the job that the app scheduled, and prints the client apps'
 * broadcasts. The app's own log goes to standard output. Run: mvn test -Dtest=HostStart
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void start() throws Exception {
        try (SyncService service = Device.startSyncService()) {
            Device.registerAccount("amzn1.account.start", 0, "ADULT");
            ClientSettingsProvider[] clientApps = Device.installClientApps();
            Device.putSetting(clientApps[0], "appUsageData", "on", 0);
            Device.putSetting(clientApps[0], "deviceUsageData", "off", 0);
            Device.putSetting(clientApps[0], "locationBasedServices", "on", 0);
            Device.putSetting(clientApps[1], "advertisingId", "start-ad-id", 0);
            Device.putSetting(clientApps[1], "interestBasedAds", "false", 0);

            // The broadcast schedules the first-sync job. runScheduled runs it and throws if it
            // has not finished within about 10 seconds.
            Device.broadcast(Device.accountAdded("amzn1.account.start"));
            JobService job = Device.runScheduled(RegisterSettingsAction.class);

            System.out.println("First sync job finished; reschedule needed: "
                    + shadowOf(job).getIsRescheduleNeeded());
            for (Intent intent : shadowOf(Device.app()).getBroadcastIntents()) {
                // Only broadcasts aimed at a package are printed. userId prints as -1 when the
                // broadcast has no such extra, as with the TV sync.
                if (intent.getPackage() != null) {
                    System.out.println("Broadcast to " + intent.getPackage() + ": " + intent.getAction()
                            + " settings=" + intent.getStringExtra("settings")
                            + " userId=" + intent.getIntExtra("userId", -1));
                }
            }
        }
    }
}
