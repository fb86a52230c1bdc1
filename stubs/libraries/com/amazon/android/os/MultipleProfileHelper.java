/*
 * Stand-in for the device's per-profile settings (outside code that cannot be had here): a small
 * working replacement that keeps each profile's settings in the host's Settings.Secure under the
 * name qualified by the profile id, and reads the foreground profile from the host's current user.
 */
package com.amazon.android.os;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.provider.Settings;

public final class MultipleProfileHelper {

    private MultipleProfileHelper() {
    }

    private static String keyForProfile(final String name, final int profileId) {
        return "profile" + profileId + "/" + name;
    }

    public static String getStringForProfile(final ContentResolver resolver, final String name,
                                             final int profileId) {
        return Settings.Secure.getString(resolver, keyForProfile(name, profileId));
    }

    /** A null value clears the setting. */
    public static boolean putStringForProfile(final ContentResolver resolver, final String name,
                                              final String value, final int profileId) {
        return Settings.Secure.putString(resolver, keyForProfile(name, profileId), value);
    }

    public static int getIntForProfile(final ContentResolver resolver, final String name,
                                       final int profileId) throws Settings.SettingNotFoundException {
        return Settings.Secure.getInt(resolver, keyForProfile(name, profileId));
    }

    public static boolean putIntForProfile(final ContentResolver resolver, final String name,
                                           final int value, final int profileId) {
        return Settings.Secure.putInt(resolver, keyForProfile(name, profileId), value);
    }

    public static int getForegroundProfileId() {
        return ActivityManager.getCurrentUser();
    }
}
