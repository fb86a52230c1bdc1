/*
 * Runs a job-scheduler job that performs the first settings sync for one account, identified by
 * the directed ID in the job extras. onStartJob hands the parameters to a background thread and
 * returns at once. That thread checks that the account is still registered, sends the user's
 * current settings info to the sync service, applies the response, and reports the outcome through
 * jobFinished. A successful sync also clears the user's first-sync-pending flag. A null or empty
 * response or an I/O failure asks for a reschedule, while parse and URI errors do not.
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

/** Performs first settings sync with the cloud service. */
public class RegisterSettingsAction extends JobService {
    private static final String TAG = LogUtils.getTag(RegisterSettingsAction.class);

    private boolean isJobExecuting = false;

    /**
     * Gives the component a scheduler JobInfo must name so that the system binds this service to
     * run the job.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context, RegisterSettingsAction.class);
    }

    /**
     * Sync involves network I/O, so it runs off the thread that calls onStartJob. Every normal
     * path and each caught exception ends in one jobFinished call, so the scheduler is not left
     * waiting on those paths.
     */
    private void startJobOnNewThread(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String directedId = params.getExtras().getString(Utils.DIRECTED_ID);

                    // An account removed between scheduling and running has nothing to sync, so
                    // the job finishes without a reschedule.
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

                    // A null or empty body is treated as transient and rescheduled rather than
                    // parsed.
                    if (res != null && !res.isEmpty()) {
                        // The parsed response holds two per-setting maps, one for new values and
                        // one for their versions, read back by the two key constants below.
                        Map<String, Map<String, String>> changedSettingValuesAndVersionsMap =
                                Utils.getSettingValuesAndVersionsMapFromResponse(res);

                        Map<String, String> changedSettingValuesMap =
                                changedSettingValuesAndVersionsMap.
                                        get(Utils.SETTING_VALUES_MAP);

                        // The filter runs before the persist step, so any per-user state it
                        // consults has not yet been overwritten by this response.
                        Map<String, String> changedSettingValues =
                                Utils.removeUnchangedSettingValues(changedSettingValuesMap,
                                        userId);

                        Map<String, String> changedSettingVersionsMap =
                                changedSettingValuesAndVersionsMap.
                                        get(Utils.SETTING_VERSIONS_MAP);

                        // The full value map is stored, but only the filtered map is broadcast, so
                        // unchanged settings are saved with their versions without firing an
                        // intent.
                        PersistenceUtils.updateSettingsInfoAndSyncStatusForUser(
                                changedSettingValuesMap, changedSettingVersionsMap, userId);

                        Utils.dispatchSettingChangedIntents(changedSettingValues, userId);

                        LogUtils.logd(TAG, "First settings sync completed for user:  " + userId);
                        // The first-sync flag is cleared only after persistence and dispatch, so a
                        // failure earlier leaves the user marked as still needing a first sync.
                        PersistenceUtils.updateFirstSyncPendingStatusForUser(false, userId);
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
        LogUtils.logi(TAG, String.format("RegisterSettingsAction job %d has started.",
                params.getJobId()));
        isJobExecuting = true;

        startJobOnNewThread(params);

        // The thread ends every path in jobFinished, so the job is still running here.
        return true;
    }

    /**
     * Called when the system stops the job before it finishes. Returning true asks the scheduler
     * to run it again later.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        LogUtils.logi(TAG, String.format("RegisterSettingsAction job %d has stopped. "
                + "Rescheduling.", params.getJobId()));
        isJobExecuting = false;
        jobFinished(params, /*needsReschedule*/ true);
        return true;
    }
}
