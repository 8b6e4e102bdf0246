/*
 * Part of the stand-in for the IMS settings provider's key/value tables (gcfconfig, debugconfig,
 * userconfig): rows of (key, value), an update stores each of its values under its key.
 */
package com.sec.ims.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

class KeyValueTable {
    static String get(Context context, Uri table, String key, String def) {
        try (Cursor c = context.getContentResolver().query(table, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                do {
                    if (key.equals(c.getString(0))) {
                        return c.getString(1);
                    }
                } while (c.moveToNext());
            }
        }
        return def;
    }

    static void set(Context context, Uri table, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        context.getContentResolver().update(table, values, null, null);
    }
}
