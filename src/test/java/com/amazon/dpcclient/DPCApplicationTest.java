/*
 * Checks that Robolectric creates the application from the manifest as a DPCApplication and that
 * the class's static context is that same object. It then checks that MetricsHelper counters and
 * timers are written to the log under the "Metrics" tag.
 */
package com.amazon.dpcclient;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.dpcclient.host.Device;
import com.amazon.dpcclient.utils.MetricsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DPCApplicationTest {

    @Test
    public void hostStartsTheAppFromItsManifestAndMetricsAreRecorded() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof DPCApplication);
        assertSame(application, DPCApplication.getAppContext());

        // Log lines are matched by substring. The counter line must show Booted at 1.0, and the
        // timer line must show an empty counter map and a Boot timer whose elapsed time is not
        // checked.
        MetricsHelper.getInstance().incrementMetricCounter("Start", "Booted");
        MetricEvent timed = MetricsHelper.getInstance().startTimer("Start", "Boot");
        MetricsHelper.getInstance().stopTimer(timed, "Boot");

        assertTrue(Device.logged("Metrics", "program=DPCAndroidClient operation=Start counters={Booted=1.0}"));
        assertTrue(Device.logged("Metrics", "operation=Start counters={} timers={Boot="));
    }
}
