package com.amazon.dpcclient;

import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.amazon.dcp.messaging.Message;
import com.amazon.dpcclient.action.SettingChangedOnCloudAction;
import com.amazon.dpcclient.utils.Constants;
import com.amazon.dpcclient.utils.JobSchedulerUtils;
import com.amazon.dpcclient.utils.LogUtils;
import com.amazon.dpcclient.utils.MultipleProfileUtils;
import com.amazon.dpcclient.utils.PersistenceUtils;
import com.amazon.dpcclient.utils.Utils;

/**
 * A {@link BroadcastReceiver} implementation that receives the following message topics:
 * <ul>
 * <li>com.amazon.dcp.messaging.topic.DPCService.SettingChanged</li>
 * </ul>
 * <p>
 * This class also implements logic to execute specific tasks upon receiving these intent actions.
 * </p>
 */
public class S2DMMessageHandler extends BroadcastReceiver {

    private static final String TAG = LogUtils.getTag(S2DMMessageHandler.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            LogUtils.loge(TAG, "Null action received. Returning.");
            return;
        }
        // The match is exact and case-sensitive here, unlike the equalsIgnoreCase checks in the
        // other receivers.
        if (action.equals(Constants.SETTINGS_CHANGED_S2DM_TOPIC)) {
            LogUtils.logi(TAG, "S2DM message received. Action: " + intent.getAction());
            final Message message = Message.constructMessageFromIntent(intent);
            final String directedId = message.getAccountId();
            final String messageId = message.getId();

            // Verify if we should process this message as intended by the Cloud.
            if (directedId == null) {
                // A message without an account schedules nothing and persists nothing.
                LogUtils.loge(TAG, "Null directedId received from S2DM message. Returning");
                return;
            }
            final int userId = MultipleProfileUtils.getAndroidUserIdForDirectedId(directedId);

            // Attempt to schedule a job to set value for the setting on the client side.
            final PersistableBundle bundle = new PersistableBundle();
            bundle.putString(Utils.DIRECTED_ID, directedId);
            // The cloud message id travels in the job extras next to the directed id.
            bundle.putString(Utils.MESSAGE_ID, messageId);
            // Every message gets a new random id, so messages arriving close together schedule
            // separate jobs rather than replacing each other. The id stored for the user is
            // overwritten by the latest one.
            final int jobId = JobSchedulerUtils.getRandomJobId();
            final ComponentName componentName = SettingChangedOnCloudAction.getComponentName(context);
            // No minimum latency is set, so the job can run as soon as an unmetered network is
            // available. Backoff starts at 60,000 ms.
            JobInfo jobInfo = new JobInfo.Builder(jobId, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setExtras(bundle)
                    .setBackoffCriteria(Constants.INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true)
                    .build();
            JobSchedulerUtils.scheduleJob(context, jobInfo);

            LogUtils.logd(TAG, String.format("Scheduled sync job %s for user %s", jobId, userId));

            // Persist the job id against the Android user Id
            PersistenceUtils.setPendingJobForUser(jobId, userId);

        }
    }
}
