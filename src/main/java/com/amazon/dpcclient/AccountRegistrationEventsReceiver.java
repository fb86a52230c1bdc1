package com.amazon.dpcclient;

import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.amazon.dpcclient.action.RegisterSettingsAction;
import com.amazon.dpcclient.utils.Constants;
import com.amazon.dpcclient.utils.JobSchedulerUtils;
import com.amazon.dpcclient.utils.LogUtils;
import com.amazon.dpcclient.utils.MetricsHelper;
import com.amazon.dpcclient.utils.MultipleProfileUtils;
import com.amazon.dpcclient.utils.PersistenceUtils;
import com.amazon.dpcclient.utils.Utils;

import java.util.List;

/**
 * A {@link BroadcastReceiver} implementation that receives the following intent actions:
 * <ul>
 * <li>com.amazon.identity.auth.account.added.on.device</li>
 * <li>com.amazon.identity.auth.account.removed.on.device</li>
 * </ul>
 * <p>
 * This class also implements logic to execute specific tasks upon receiving these intent actions.
 * </p>
 */
public class AccountRegistrationEventsReceiver extends BroadcastReceiver {
    private static final String TAG = LogUtils.getTag(AccountRegistrationEventsReceiver.class);
    private static final String DIRECTED_ID_NULL_COUNTER_METRIC = "DirectedIdNullInMAPIntent";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Without an action neither branch below can match, so the intent is dropped.
        if (action == null) {
            LogUtils.loge(TAG, "Null action received. Returning.");
            return;
        }

        // Register the setting updates for the newly registered user.
        if (action.equalsIgnoreCase("com.amazon.identity.auth.account.added.on.device")) {
            LogUtils.logd(TAG, "New account registered. Action received: " + action);

            final String directedId = intent.getStringExtra("com.amazon.dcp.sso.extra.account.directed_id");
            // Without a directed id no account can be synced. The drop is counted in a metric as
            // well as logged.
            if (directedId == null) {
                LogUtils.loge(TAG, "DirectedId null received from ACCOUNT_ADDED_ON_DEVICE_INTENT_ACTION. Skipping.");
                MetricsHelper.getInstance().incrementMetricCounter(TAG, DIRECTED_ID_NULL_COUNTER_METRIC);
                return;
            }

            final int userId = MultipleProfileUtils.getAndroidUserIdForDirectedId(directedId);
            // Only adult profiles are synced. A child profile returns before any job is scheduled
            // or state is persisted.
            if (!MultipleProfileUtils.isAdultProfile(userId)) {
                LogUtils.logi(TAG, "Child profile registered. Skipping sync.");
                return;
            }

            // Attempt to schedule a job to set the values for all settings on the client side.
            final PersistableBundle bundle = new PersistableBundle();
            bundle.putString(Utils.DIRECTED_ID, directedId);
            // A fresh random id is used every time, so any job id stored earlier for this user is
            // overwritten below.
            final int jobId = JobSchedulerUtils.getRandomJobId();
            final ComponentName componentName = RegisterSettingsAction.getComponentName(context);
            // Runs only on an unmetered network, survives reboots, and retries with exponential
            // backoff starting at INITIAL_BACKOFF_MILLIS, 60,000 ms.
            JobInfo jobInfo = new JobInfo.Builder(jobId, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setBackoffCriteria(Constants.INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setExtras(bundle)
                    .setPersisted(true)
                    .build();
            JobSchedulerUtils.scheduleJob(context, jobInfo);

            LogUtils.logd(TAG, String.format("Scheduled sync job %s for user %s", jobId, userId));

            // Persist the job id against the Android user Id
            PersistenceUtils.setPendingJobForUser(jobId, userId);

            // Additionally, add an entry to signify that we haven't synced the state between the
            // device and cloud for that Android user.
            PersistenceUtils.updateFirstSyncPendingStatusForUser(/* isFirstSyncPending= */true, userId);
        }
        if (action.equalsIgnoreCase("com.amazon.identity.auth.account.removed.on.device")) {
            LogUtils.logd(TAG, "Account de-registered. Action received: " + action);

            // The removed account's id is not read. Every adult user that no longer has a
            // registered account is cleared, so a user already cleared is cleared again on each
            // later removal.
            List<Integer> nonRegisteredAdultUserIds = MultipleProfileUtils.getNonRegisteredAdultUserIds();

            for (Integer userId : nonRegisteredAdultUserIds) {
                LogUtils.logi(TAG, "Clearing information for user: " + userId);

                // Clear any persisted information for this Android user.
                PersistenceUtils.clearUserInformation(userId);
            }
        }
    }
}
