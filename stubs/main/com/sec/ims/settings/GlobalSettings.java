/*
 * Stand-in for the IMS service's global settings of slot 0, read from the settings provider.
 */
package com.sec.ims.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class GlobalSettings {
    private final Context mContext;

    private GlobalSettings(Context context) {
        mContext = context;
    }

    public static GlobalSettings getInstance(Context context) {
        return new GlobalSettings(context);
    }

    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        try (Cursor c = mContext.getContentResolver().query(
                ImsSettings.forSlot("global", 0), null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, values);
            }
        }
        return values;
    }
}
