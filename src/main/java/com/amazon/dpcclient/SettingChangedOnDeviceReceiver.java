package com.amazon.dpcclient;

import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.amazon.dpc.settings.contracts.PrivacySettingsContract;
import com.amazon.dpcclient.action.SettingChangedOnDeviceAction;
import com.amazon.dpcclient.utils.Constants;
import com.amazon.dpcclient.utils.JobSchedulerUtils;
import com.amazon.dpcclient.utils.LogUtils;
import com.amazon.dpcclient.utils.MetricsHelper;
import com.amazon.dpcclient.utils.MultipleProfileUtils;
import com.amazon.dpcclient.utils.PersistenceUtils;
import com.amazon.dpcclient.utils.Utils;

/**
 * A {@link BroadcastReceiver} implementation that receives the following intent action:
 * <ul>
 * <li>com.amazon.dpcclient.settings.changed.device</li>
 * </ul>
 * <p>
 * This class also implements logic to execute specific tasks upon receiving these intent actions.
 * </p>
 */
public class SettingChangedOnDeviceReceiver extends BroadcastReceiver {

    private static final String TAG = LogUtils.getTag(SettingChangedOnDeviceReceiver.class);
    private static final String SETTING_CHANGED_NO_REGISTERED_USER_COUNTER_METRIC = "SettingChangedNoRegisteredUser";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            LogUtils.loge(TAG, "Null action received. Returning.");
            return;
        }

        // Skip the intent when no account is registered on the device.
        if (MultipleProfileUtils.getAllAccounts().isEmpty()) {
            LogUtils.logi(TAG, "Settings changed intent received when no user is registered. Skipping.");
            MetricsHelper.getInstance().incrementMetricCounter(TAG, SETTING_CHANGED_NO_REGISTERED_USER_COUNTER_METRIC);
            return;
        }

        // Matching ignores case.
        if (action.equalsIgnoreCase(Constants.SETTINGS_CHANGED_ON_DEVICE_INTENT)) {
            // Get the update intent data
            final String appName = intent.getStringExtra(PrivacySettingsContract.ATTRIBUTE_APPLICATION_NAME);
            final String changedSettingName = intent.getStringExtra(PrivacySettingsContract.ATTRIBUTE_SETTING_NAME);
            final String changedSettingValue = intent.getStringExtra(PrivacySettingsContract.ATTRIBUTE_SETTING_VALUE);

            // All three extras are required. If one is missing, the change is neither persisted
            // nor published.
            if(appName == null || changedSettingName == null || changedSettingValue == null) {
                LogUtils.loge(TAG, String.format("Received invalid data from %s. Setting Name: %s, Setting value: %s. Returning.", appName, changedSettingName, changedSettingValue));
                return;
            }

            LogUtils.logi(TAG, String.format("Received %s setting changed intent from %s", changedSettingName, appName));

            // If no valid user id was included in the intent extras, assume the active user of the
            // device is the one who the settings were changed for.
            int userId = intent.getIntExtra(PrivacySettingsContract.ATTRIBUTE_USER_ID, /* defaultValue= */ -1);
            if(!Utils.isValidAndroidUser(userId)) {
                userId = MultipleProfileUtils.getActiveUserId();
            }
            // The directed id follows whichever user was chosen above, including the fallback.
            final String directedId = MultipleProfileUtils.getDirectedIdForAndroidUser(userId);

            // If there wasn't a sync pending for the setting, update its version for this Android user.
            if(!PersistenceUtils.isSyncPendingForSetting(appName, changedSettingName, userId)) {
                PersistenceUtils.updateSettingVersionForUser(appName, changedSettingName, userId);
            }

            // Store the changed value
            PersistenceUtils.updateSettingValueForUser(appName, changedSettingName, changedSettingValue, userId);
            // Update the sync pending status
            PersistenceUtils.setSyncPendingStatusForSetting(appName, changedSettingName, userId);

            // Attempt to schedule a job to publish the value for the setting to cloud.
            int pendingJob = PersistenceUtils.getPendingJobForUser(userId);
            // Reusing the pending id replaces the already scheduled job with the same id and
            // restarts its delay. Changes made in quick succession therefore collapse into one
            // publish.
            if(pendingJob == PersistenceUtils.MINUS_ONE) {
                pendingJob = JobSchedulerUtils.getRandomJobId();
            }
            final PersistableBundle bundle = new PersistableBundle();
            bundle.putString(Utils.DIRECTED_ID, directedId);

            // The minimum delay is 10 * 1000 = 10,000 ms. Retry backoff starts at 60,000 ms and
            // grows exponentially.
            JobInfo jobInfo = new JobInfo.Builder(pendingJob, SettingChangedOnDeviceAction.getComponentName(context))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setMinimumLatency(10 * 1000) // 10 seconds
                    .setExtras(bundle)
                    .setBackoffCriteria(Constants.INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true)
                    .build();
            JobSchedulerUtils.scheduleJob(context, jobInfo);

            LogUtils.logd(TAG, String.format("Scheduled sync job %s for user %s", pendingJob, userId));

            // Persist the job id against the Android user Id
            PersistenceUtils.setPendingJobForUser(pendingJob, userId);

        }
    }
}
