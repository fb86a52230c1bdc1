package com.amazon.dpcclient;

import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.amazon.dpcclient.action.RegisterSettingsAction;
import com.amazon.dpcclient.utils.Constants;
import com.amazon.dpcclient.utils.JobSchedulerUtils;
import com.amazon.dpcclient.utils.LogUtils;
import com.amazon.dpcclient.utils.MultipleProfileUtils;
import com.amazon.dpcclient.utils.PersistenceUtils;
import com.amazon.dpcclient.utils.Utils;

import java.util.List;

/**
 * A {@link BroadcastReceiver} implementation that receives the following intent action:
 * <ul>
 *     <li>BOOT_COMPLETED</li>
 * </ul>
 * <p>
 * This class also implements logic to execute specific tasks upon receiving these intent actions.
 * </p>
 */
public class DeviceBootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = LogUtils.getTag(DeviceBootCompleteReceiver.class);

    /**
     * The value is in seconds (3600 s = 1 hour). It is multiplied by 1000 where it is passed to
     * setMinimumLatency.
     */
    private static final int MAX_JITTER_SECONDS = 3600; // 1 hour, in seconds


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            LogUtils.loge(TAG, "Null action received. Returning.");
            return;
        }

        LogUtils.logd(TAG, String.format("Action: %s received", intent.getAction()));

        // Check if a sync job is pending for any of the registered adult users.
        List<Integer> registeredAdultUserIds = MultipleProfileUtils.getRegisteredAdultUserIds();
        // A null list means there is nothing to reschedule.
        if(registeredAdultUserIds == null) {
            return;
        }
        for(int userId : registeredAdultUserIds) {
            // Only attempt to run the job for the user if a sync wasn't performed before.
            if(!PersistenceUtils.isFirstSyncPendingForUser(userId)) {
                continue;
            }

            final String directedId = MultipleProfileUtils.getDirectedIdForAndroidUser(userId);
            // If no job is pending for the user, assign a new one.
            int pendingJob = PersistenceUtils.getPendingJobForUser(userId);
            // -1 means no job is recorded. Reusing a recorded id makes scheduling replace that job
            // instead of adding a second job for the same user.
            if(pendingJob == PersistenceUtils.MINUS_ONE) {
                pendingJob = JobSchedulerUtils.getRandomJobId();
            }
            final PersistableBundle bundle = new PersistableBundle();
            bundle.putString(Utils.DIRECTED_ID, directedId);
            // Attempt to run the updates at any time in the next hour.
            final int randomSeconds = Utils.getRandomNumber(MAX_JITTER_SECONDS);
            JobInfo jobInfo = new JobInfo.Builder(pendingJob, RegisterSettingsAction.getComponentName(context))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setExtras(bundle)
                    .setBackoffCriteria(Constants.INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setMinimumLatency(randomSeconds * 1000)
                    .setPersisted(true)
                    .build();
            JobSchedulerUtils.scheduleJob(context, jobInfo);

            LogUtils.logd(TAG, String.format("Scheduled sync job %s after OTA for user %s", pendingJob, userId));

            // Persist the job id against the Android user Id, in case a different job was already
            // requested for the user.
            PersistenceUtils.setPendingJobForUser(pendingJob, userId);

            // Additionally, an entry should already exist that signifies that we haven't synced the
            // settings between the device and cloud for that Android user.
            PersistenceUtils.updateFirstSyncPendingStatusForUser(/* isFirstSyncPending= */true, userId);
        }
    }
}
