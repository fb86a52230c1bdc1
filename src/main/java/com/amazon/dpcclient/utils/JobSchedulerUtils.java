/*
 * Schedules a JobInfo through the system JobScheduler and returns random job ids below a fixed
 * bound.
 */
package com.amazon.dpcclient.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

public class JobSchedulerUtils {

    // Upper bound for randomly generated job ids
    private static final int JOB_ID_MAX_VALUE = 100;

    /**
     * Expects the context to return a non-null JobScheduler service.
     */
    public static void scheduleJob(Context context, JobInfo jobInfo) {
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    public static int getRandomJobId() {
        return Utils.getRandomNumber(JOB_ID_MAX_VALUE);
    }
}
