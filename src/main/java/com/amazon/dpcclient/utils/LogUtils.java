/*
 * Thin static wrappers over Android's Log that build each tag from a shared prefix and a class's
 * simple name. Every message goes through String.valueOf, so a null message logs as the text
 * "null".
 */
package com.amazon.dpcclient.utils;

import android.util.Log;

/**
 * Logging helpers over {@link Log}. Every tag carries the app's prefix so its lines can be
 * filtered together.
 */
public final class LogUtils {
    private static final String TAG_PREFIX = "DPCClient.";

    private LogUtils() {
    }

    /**
     * For SettingsSyncUtils this gives "DPCClient.SettingsSyncUtils". Only the simple name is
     * used, so two classes with the same simple name in different packages share a tag.
     */
    public static String getTag(final Class<?> clazz) {
        return TAG_PREFIX + clazz.getSimpleName();
    }

    public static void logd(final String tag, final String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logi(final String tag, final String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void loge(final String tag, final String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void loge(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
