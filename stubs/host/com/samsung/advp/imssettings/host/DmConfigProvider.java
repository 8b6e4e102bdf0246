/*
 * Stand-in for the phone's DM configuration provider: nodes "omadm/./3GPP_IMS/NAME" per slot
 * (URI fragment "simslotN", none: 0). A query of "omadm/*" gives every node (column 0 the node,
 * column 1 its value), a node path that node, "/NAME" the nodes ending in NAME. An update sets each
 * of its {node: value}; an insert at a node path sets that node from its one value.
 */
package com.samsung.advp.imssettings.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DmConfigProvider extends ContentProvider {
    private final Map<Integer, Map<String, String>> mNodes = new HashMap<>();

    @Override
    public boolean onCreate() {
        JsonObject dm = Seed.load().getAsJsonObject("dm");
        for (Map.Entry<String, JsonElement> e : dm.entrySet()) {
            mNodes.put(Integer.parseInt(e.getKey()),
                    Seed.texts(e.getValue().getAsJsonObject()));
        }
        return true;
    }

    private Map<String, String> nodes(Uri uri) {
        Map<String, String> nodes = mNodes.get(Seed.slot(uri));
        if (nodes == null) {
            nodes = new LinkedHashMap<>();
            mNodes.put(Seed.slot(uri), nodes);
        }
        return nodes;
    }

    private static String path(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        return path.startsWith("/") ? path.substring(1) : path;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String path = path(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {"PATH", "VALUE"});
        for (Map.Entry<String, String> node : nodes(uri).entrySet()) {
            boolean match = "omadm/*".equals(path)
                    || (path.startsWith("/") && node.getKey().endsWith(path))
                    || node.getKey().equals(path);
            if (match) {
                cursor.addRow(new Object[] {node.getKey(), node.getValue()});
            }
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        for (String node : values.keySet()) {
            nodes(uri).put(node, values.getAsString(node));
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return values.size();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        for (String column : values.keySet()) {
            nodes(uri).put(path(uri), values.getAsString(column));
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
