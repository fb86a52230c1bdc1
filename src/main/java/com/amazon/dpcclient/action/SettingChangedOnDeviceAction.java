/*
 * Runs a job-scheduler job that syncs one account's settings with the cloud service after a
 * device-side change, using the directed ID from the job extras. onStartJob passes the parameters
 * to a background thread and returns at once. The thread checks registration, posts the user's
 * current settings info, stores the returned values and versions, broadcasts the values that
 * differ, clears the user's pending job record, and calls jobFinished. A null or empty response or
 * an I/O failure requests a reschedule, while parse and URI errors end the job without one.
 */
package com.amazon.dpcclient.action;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.amazon.dpcclient.utils.Constants;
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

/** Performs settings sync with the cloud service. */
public class SettingChangedOnDeviceAction extends JobService {
    private static final String TAG = LogUtils.getTag(SettingChangedOnDeviceAction.class);

    private boolean isJobExecuting = false;

    /**
     * Gives the component a scheduler JobInfo must name so that the system binds this service to
     * run the job.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context, SettingChangedOnDeviceAction.class);
    }

    /**
     * The sync runs on a new thread because it does network I/O. Each normal path and each caught
     * exception calls jobFinished exactly once.
     */
    private void startJobOnNewThread(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String directedId = params.getExtras().getString(Utils.DIRECTED_ID);

                    // If the account was deregistered after scheduling, the job ends without a
                    // retry.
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
                            Constants.SYNC_SETTINGS_METHOD, currentSettingsInfo);

                    // A null or empty body triggers a reschedule rather than a parse.
                    if (res != null && !res.isEmpty()) {
                        Map<String, Map<String, String>> changedSettingValuesAndVersionsMap =
                                Utils.getSettingValuesAndVersionsMapFromResponse(res);

                        Map<String, String> changedSettingValuesMap =
                                changedSettingValuesAndVersionsMap.
                                        get(Utils.SETTING_VALUES_MAP);

                        // The filter runs before persistence, so any stored per-user state it
                        // compares against predates this response.
                        Map<String, String> changedSettingValues =
                                Utils.removeUnchangedSettingValues(changedSettingValuesMap,
                                        userId);

                        Map<String, String> changedSettingVersionsMap =
                                changedSettingValuesAndVersionsMap.
                                        get(Utils.SETTING_VERSIONS_MAP);

                        // The full server value map and its versions are stored, but only the
                        // filtered values are broadcast.
                        PersistenceUtils.updateSettingsInfoAndSyncStatusForUser(
                                changedSettingValuesMap, changedSettingVersionsMap, userId);

                        Utils.dispatchSettingChangedIntents(changedSettingValues, userId);
                        // The pending-job record is cleared only after a successful apply, so
                        // failed or rescheduled runs leave it in place.
                        PersistenceUtils.clearPendingJobForUser(userId);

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

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtils.logi(TAG, String.format("SettingChangedOnDeviceAction job %d has started.",
                params.getJobId()));
        isJobExecuting = true;

        startJobOnNewThread(params);

        // The thread ends every path in jobFinished, so the job is still running here.
        return true;
    }

    /**
     * Invoked when the system stops the job early. Returning true asks the scheduler to run it
     * again.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        LogUtils.logi(TAG, String.format("SettingChangedOnDeviceAction job %d has stopped. "
                + "Rescheduling.", params.getJobId()));
        isJobExecuting = false;
        jobFinished(params, /*needsReschedule*/ true);
        return true;
    }
}
