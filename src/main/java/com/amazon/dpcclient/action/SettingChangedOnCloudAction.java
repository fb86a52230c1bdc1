/*
 * Runs a job-scheduler job that resyncs one account's settings after the cloud side reports a
 * change, using the directed ID and message ID from the job extras. onStartJob starts a background
 * thread and returns at once. The thread verifies that the account is registered, sends the user's
 * current settings info to the sync service, persists and broadcasts the result, and then
 * acknowledges the triggering message through device messaging. Completion is reported through
 * jobFinished. A null or empty response or an I/O failure requests a reschedule, while parse and
 * URI errors end the job without one.
 */
package com.amazon.dpcclient.action;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.amazon.dpcclient.utils.Constants;
import com.amazon.dpcclient.utils.DeviceMessagingUtils;
import com.amazon.dpcclient.utils.LogUtils;
import com.amazon.dpcclient.utils.MultipleProfileUtils;
import com.amazon.dpcclient.utils.PersistenceUtils;
import com.amazon.dpcclient.utils.SettingsSyncUtils;
import com.amazon.dpcclient.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;

/**
 * Performs settings sync with the cloud service.
 */
public class SettingChangedOnCloudAction extends JobService {
    private static final String TAG = LogUtils.getTag(SettingChangedOnCloudAction.class);
    /**
     * The first placeholder receives the message ID and the second receives the directed ID.
     */
    private static final String ACK_STRING = "Message: %s has been been delivered for user: %s.";

    private boolean isJobExecuting = false;

    /**
     * Gives the component a scheduler JobInfo must name so that the system binds this service to
     * run the job.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context, SettingChangedOnCloudAction.class);
    }

    /**
     * Network work runs on its own thread. Each normal path and each caught exception ends in
     * exactly one jobFinished call, so the job is reported done or rescheduled once.
     */
    private void startJobOnNewThread(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PersistableBundle extras = params.getExtras();
                    final String directedId = extras.getString(Utils.DIRECTED_ID);
                    // The message ID does not take part in the sync request. It is used only to
                    // build the acknowledgement sent after a successful sync.
                    final String messageId = extras.getString(Utils.MESSAGE_ID);

                    // A job that outlives its account's registration finishes without syncing,
                    // retrying or acknowledging.
                    if (!MultipleProfileUtils.isAccountRegistered(directedId)) {
                        LogUtils.logi(TAG, String.format("Sync job %s started after "
                                + "account de-registered. Returning.",
                                params.getJobId()));

                        isJobExecuting = false;
                        jobFinished(params, /*needsReschedule*/ false);
                        return;
                    }

                    int userId = MultipleProfileUtils.getAndroidUserIdForDirectedId(directedId);
                    String currentSettingsInfo = Utils.getCurrentSettingsInfoForUser(userId);

                    String res = SettingsSyncUtils.syncSettingsForUser(directedId,
                            Constants.SYNC_SETTINGS_METHOD,
                            currentSettingsInfo);

                    // A null or empty body is rescheduled as a transient failure before any
                    // parsing is attempted.
                    if (res != null && !res.isEmpty()) {
                        Map<String, Map<String, String>> changedSettingValuesAndVersionsMap =
                                Utils.getSettingValuesAndVersionsMapFromResponse(res);

                        Map<String, String> changedSettingValuesMap =
                                changedSettingValuesAndVersionsMap.
                                        get(Utils.SETTING_VALUES_MAP);

                        // The filter runs before the persist step, so any per-user state it
                        // consults still reflects the values held before this response.
                        Map<String, String> changedSettingValues =
                                Utils.removeUnchangedSettingValues(changedSettingValuesMap,
                                        userId);

                        Map<String, String> changedSettingVersionsMap =
                                changedSettingValuesAndVersionsMap.
                                        get(Utils.SETTING_VERSIONS_MAP);

                        // The full value and version maps are stored, while only the filtered
                        // values reach dispatchSettingChangedIntents, so unchanged settings
                        // produce no broadcast.
                        PersistenceUtils.updateSettingsInfoAndSyncStatusForUser(
                                changedSettingValuesMap, changedSettingVersionsMap,
                                userId);

                        Utils.dispatchSettingChangedIntents(changedSettingValues, userId);
                        PersistenceUtils.clearPendingJobForUser(userId);

                        // The acknowledgement follows persistence and dispatch, so the cloud side
                        // hears of delivery only for a sync that was applied. Rescheduled or
                        // failed runs send none.
                        notifySyncCompletedToBackendService(messageId, directedId);

                        isJobExecuting = false;
                        jobFinished(params, /*needsReschedule*/ false);
                    } else {
                        LogUtils.loge(TAG, "Response is null/empty. Rescheduling sync job.");
                        isJobExecuting = false;
                        jobFinished(params, /*needsReschedule*/ true);
                    }
                } catch (JSONException | FileNotFoundException | URISyntaxException e) {
                    LogUtils.loge(TAG, e.getMessage());
                    isJobExecuting = false;
                    jobFinished(params, /*needsReschedule*/ false);
                } catch (IOException e) {
                    LogUtils.loge(TAG, e.getMessage());
                    isJobExecuting = false;
                    jobFinished(params, /*needsReschedule*/ true);
                }
            }
        }).start();
    }

    /**
     * Formats ACK_STRING with the message and account IDs, then sends it as that account through
     * the device messaging helper.
     */
    private void notifySyncCompletedToBackendService(String messageId, String companyDirectedId) {
        String ackToMessagingService = String.format(ACK_STRING, messageId, companyDirectedId);
        DeviceMessagingUtils.sendMessageAsUser(ackToMessagingService, companyDirectedId);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtils.logi(TAG, String.format("SettingChangedOnCloudAction job %d has started.",
                params.getJobId()));
        isJobExecuting = true;

        startJobOnNewThread(params);

        // The thread ends every path in jobFinished, so the job is still running here.
        return true;
    }

    /**
     * The system calls this when it stops the job early. Returning true asks the scheduler to
     * reschedule it.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        LogUtils.logi(TAG, String.format("SettingChangedOnCloudAction job %d has stopped. "
                + "Rescheduling.", params.getJobId()));
        isJobExecuting = false;
        jobFinished(params, /*needsReschedule*/ true);
        return true;
    }
}
