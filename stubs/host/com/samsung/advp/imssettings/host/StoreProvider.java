/*
 * Stand-in for the phone's small content providers (CM store, entitlement config, NSDS, RCS
 * autoconfiguration, iwlan settings): each path holds one row. A query gives the row, an update or
 * insert merges its values and query parameters into it, a delete clears the path and the paths
 * below it. Seeded per authority from ims_seed.json.
 */
package com.samsung.advp.imssettings.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoreProvider extends ContentProvider {
    private final Map<String, Map<String, Object>> mRows = new LinkedHashMap<>();
    private boolean mSeeded;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String key(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        return path.replaceAll("^/+", "").replaceAll("/+$", "");
    }

    private synchronized void seed(Uri uri) {
        if (mSeeded) {
            return;
        }
        mSeeded = true;
        JsonObject stores = Seed.load().getAsJsonObject("stores").getAsJsonObject(uri.getAuthority());
        if (stores != null) {
            for (Map.Entry<String, JsonElement> e : stores.entrySet()) {
                mRows.put(e.getKey(), new LinkedHashMap<>(Seed.texts(e.getValue().getAsJsonObject())));
            }
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        seed(uri);
        Map<String, Object> row = mRows.get(key(uri));
        if (row == null) {
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        List<Object> values = new ArrayList<>();
        for (String column : columns) {
            values.add(row.get(column));
        }
        cursor.addRow(values);
        return cursor;
    }

    private int merge(Uri uri, ContentValues values) {
        seed(uri);
        Map<String, Object> row = mRows.get(key(uri));
        if (row == null) {
            row = new LinkedHashMap<>();
            mRows.put(key(uri), row);
        }
        if (values != null) {
            for (String column : values.keySet()) {
                row.put(column, values.get(column));
            }
        }
        for (String name : uri.getQueryParameterNames()) {
            row.put(name, uri.getQueryParameter(name));
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        merge(uri, values);
        return uri;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return merge(uri, values);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        seed(uri);
        String key = key(uri);
        int count = 0;
        for (Iterator<String> it = mRows.keySet().iterator(); it.hasNext(); ) {
            String path = it.next();
            if (path.equals(key) || path.startsWith(key + "/")) {
                it.remove();
                count++;
            }
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
