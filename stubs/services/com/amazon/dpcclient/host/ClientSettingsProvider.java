/*
 * Stand-in for a client app's settings provider (the settings app's or the advertising-id app's;
 * other apps on a device): a small working provider that the tests and the start register at the
 * client app's authority. insert() adds a row of settingName, settingValue and userId, replacing
 * the row of the same setting and user; query() answers every row with all three columns, as the
 * client apps do whatever the projection.
 */
package com.amazon.dpcclient.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.amazon.dpc.settings.contracts.PrivacySettingsContract;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClientSettingsProvider extends ContentProvider {
    private static final String[] COLUMNS = {PrivacySettingsContract.ATTRIBUTE_SETTING_NAME,
            PrivacySettingsContract.ATTRIBUTE_SETTING_VALUE, PrivacySettingsContract.ATTRIBUTE_USER_ID};

    private final Map<String, Object[]> mRows = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection,
                                     final String[] selectionArgs, final String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : mRows.values()) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(final Uri uri, final ContentValues values) {
        final Object[] row = {values.getAsString(COLUMNS[0]), values.getAsString(COLUMNS[1]),
                values.getAsString(COLUMNS[2])};
        mRows.put(row[0] + "/" + row[2], row);
        return uri;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        return 0;
    }
}
