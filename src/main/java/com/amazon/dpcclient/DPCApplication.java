package com.amazon.dpcclient;

import android.app.Application;
import android.content.Context;

import com.amazon.dpcclient.utils.LogUtils;
import com.amazon.dpcclient.utils.MetricsHelper;

/**
 * Custom Application class for {@link com.amazon.dpcclient.BuildConfig#APPLICATION_ID}
 * <p>
 * The purpose of this class is to provide a handle on the applications life cycle, and preload components.
 * <p>
 */
public class DPCApplication extends Application {

    private static final String TAG = LogUtils.getTag(DPCApplication.class);

    private static DPCApplication instance = null;

    public DPCApplication() {
        super();
        // The instance is captured in the constructor, so getAppContext() is non-null before
        // onCreate runs. It is null only until the Application is constructed.
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        LogUtils.logd(TAG, "DPCApplication is created.");
        super.onCreate();

        // Runs after super.onCreate(). The receivers call MetricsHelper.getInstance(), which
        // relies on this setup.
        MetricsHelper.setInstance(getAppContext());
    }

    @Override
    public void onTerminate() {
        LogUtils.logd(TAG, "DPCApplication is terminated.");
        super.onTerminate();
    }
}
