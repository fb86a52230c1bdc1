package com.amazon.dpcclient.utils;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.dpcclient.DPCApplication;

/**
 * Helper for recording metrics.
 */
public class MetricsHelper {
    private static final String TAG = LogUtils.getTag(MetricsHelper.class);

    private static MetricsHelper mMetricsInstance = null;
    private final MetricsFactory mMetricsFactory;
    private final String mProgram;

    /**
     * The metrics factory is fetched once here. Every event this helper creates is tagged with the
     * given program name.
     */
    private MetricsHelper(final Context context, final String program) {
        this.mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(context);

        this.mProgram = program;
    }

    /**
     * Lazily builds the single instance from the application context. setInstance repeats the null
     * check under its lock, so at most one instance is kept.
     */
    public static MetricsHelper getInstance() {
        if (null == mMetricsInstance) {
            setInstance(DPCApplication.getAppContext());
        }
        return mMetricsInstance;
    }

    public static synchronized void setInstance(final Context context) {
        if (null == mMetricsInstance) {
            try {
                mMetricsInstance = new MetricsHelper(context, Constants.DPC_METRICS);
            } catch (Exception ex) {
                LogUtils.loge(TAG, "An exception occurred while initializing metrics. " + ex.getMessage());
            }
        }
    }

    /**
     * Starts the timer at the call site.
     * @param operation Name of the operation
     * @param counter Name of the timer
     * @return MetricEvent which contains the timing information.
     */
    public MetricEvent startTimer(final String operation, final String counter) {
        // Each call creates a fresh concurrent event. The caller must pass it to stopTimer with
        // the same counter name, and only stopTimer records it.
        final MetricEvent metricEvent = mMetricsFactory.createConcurrentMetricEvent(mProgram, operation);
        metricEvent.startTimer(counter);
        return metricEvent;
    }

    public void stopTimer(final MetricEvent metricEvent, final String counter) {
        metricEvent.stopTimer(counter);

        mMetricsFactory.record(metricEvent);
    }

    /**
     * Records an already measured duration as a single event, with no start or stop step.
     */
    public void addTimer(final String operation, final String timer, final long time) {
        final MetricEvent metricEvent = mMetricsFactory.createConcurrentMetricEvent(mProgram, operation);

        metricEvent.addTimer(timer, time);

        mMetricsFactory.record(metricEvent);
    }

    /**
     * Increments the counter by 1.0 for the provided operation name and counter.
     * @param operation Name of the operation
     * @param counter Name of the counter
     */
    public void incrementMetricCounter(final String operation, final String counter) {
        // Same as the three-argument form with a value of 1.0.
        incrementMetricCounter(operation, counter, 1d);
    }

    /**
     * Increments the counter for the provided operation name and counter.
     * @param operation Name of the operation
     * @param counter Name of the counter
     * @param value value of the counter to be incremented
     */
    public void incrementMetricCounter(final String operation, final String counter, final double value) {
        final MetricEvent metricEvent = mMetricsFactory.createConcurrentMetricEvent(mProgram, operation);

        metricEvent.incrementCounter(counter, value);

        mMetricsFactory.record(metricEvent);
    }
}
