/*
 * Stand-in for the IMS service's settings provider (content://com.sec.ims.settings), seeded from
 * ims_seed.json. The URI fragment "simslotN" selects the slot (none: 0).
 *   profile            rows (id, name, mnoname, mdmn_type, profile); a selection "field=value"
 *                      filters on that field; insert adds a profile
 *   profile/<id>       that profile: query, update (stores the "profile" it is sent), delete
 *   profile/reset      the slot's profiles back to the seed
 *   global             one row, a column per setting; update merges; global/reset, config/reset
 *   imsswitch          query with projection {service}: column "enabled" 1/0; update {service: 1/0}
 *   imsswitchreset     the slot's switches back to the seed
 *   gcfconfig, debugconfig, userconfig   rows (key, value); update stores each value under its key
 *   gcfinitrat         column "rat"; simmobility, nvlist, smkupdatedinfo: column 0, the IMS
 *                      service's update of simmobility or smkupdatedinfo {name: text} replaces it
 *   ims_info/rcs_ver   column "rcs_version"
 *   selfprovisioning, selfwificallingactivation   update {status} switches the platform setting
 * Profile changes are notified on ImsSettings.ProfileTable.CONTENT_URI.
 */
package com.samsung.advp.imssettings.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sec.ims.settings.ImsSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImsSettingsProvider extends ContentProvider {
    private static final Uri VOWIFI_SETTING = Uri.parse("content://iwlansettings/todos/vowifisetting");

    private JsonObject mSeed;
    private final Map<Integer, List<JsonObject>> mProfiles = new HashMap<>();
    private final Map<Integer, Map<String, String>> mGlobal = new HashMap<>();
    private final Map<Integer, Map<String, String>> mSwitches = new HashMap<>();
    private final Map<String, Map<String, String>> mTables = new HashMap<>();
    private String mGcfInitRat;
    private String mSimMobility;
    private String mSmkUpdatedInfo;

    @Override
    public boolean onCreate() {
        mSeed = Seed.load();
        mGcfInitRat = mSeed.get("gcfinitrat").getAsString();
        mSimMobility = mSeed.get("simmobility").getAsString();
        mSmkUpdatedInfo = mSeed.get("smkupdatedinfo").toString();
        table("gcfconfig", 0).putAll(Seed.texts(mSeed.getAsJsonObject("gcfconfig")));
        return true;
    }

    private static String path(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        return path.replaceAll("^/+", "").replaceAll("/+$", "");
    }

    private List<JsonObject> profiles(int slot) {
        List<JsonObject> list = mProfiles.get(slot);
        if (list == null) {
            list = new ArrayList<>();
            JsonArray seed = mSeed.getAsJsonObject("profiles").getAsJsonArray(Integer.toString(slot));
            if (seed != null) {
                for (JsonElement e : seed) {
                    list.add(stamp(e.getAsJsonObject().deepCopy(), slot));
                }
            }
            mProfiles.put(slot, list);
        }
        return list;
    }

    private static JsonObject stamp(JsonObject profile, int slot) {
        profile.addProperty("phone_id", slot);
        return profile;
    }

    private Map<String, String> seeded(Map<Integer, Map<String, String>> map, String name, int slot) {
        Map<String, String> values = map.get(slot);
        if (values == null) {
            JsonObject seed = mSeed.getAsJsonObject(name).getAsJsonObject(Integer.toString(slot));
            values = Seed.texts(seed);
            map.put(slot, values);
        }
        return values;
    }

    private Map<String, String> table(String name, int slot) {
        String key = name + "#" + slot;
        Map<String, String> table = mTables.get(key);
        if (table == null) {
            table = new LinkedHashMap<>();
            mTables.put(key, table);
        }
        return table;
    }

    private static String text(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private JsonObject findProfile(int slot, String id) {
        for (JsonObject p : profiles(slot)) {
            if (id.equals(text(p, "id"))) {
                return p;
            }
        }
        return null;
    }

    private static MatrixCursor profileCursor(List<JsonObject> profiles) {
        MatrixCursor c = new MatrixCursor(new String[] {"id", "name", "mnoname", "mdmn_type", "profile"});
        for (JsonObject p : profiles) {
            c.addRow(new Object[] {text(p, "id"), text(p, "name"), text(p, "mnoname"),
                    text(p, "mdmn_type"), p.toString()});
        }
        return c;
    }

    private static MatrixCursor single(String column, Object value) {
        MatrixCursor c = new MatrixCursor(new String[] {column});
        c.addRow(new Object[] {value});
        return c;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int slot = Seed.slot(uri);
        String path = path(uri);
        if (path.equals("profile")) {
            List<JsonObject> rows = new ArrayList<>();
            String[] filter = selection == null ? null : selection.split("=", 2);
            for (JsonObject p : profiles(slot)) {
                if (filter == null || filter.length < 2
                        || filter[1].trim().equals(text(p, filter[0].trim()))) {
                    rows.add(p);
                }
            }
            return profileCursor(rows);
        } else if (path.startsWith("profile/")) {
            List<JsonObject> rows = new ArrayList<>();
            JsonObject p = findProfile(slot, path.substring("profile/".length()));
            if (p != null) {
                rows.add(p);
            }
            return profileCursor(rows);
        } else if (path.equals("global")) {
            Map<String, String> global = seeded(mGlobal, "global", slot);
            String[] columns = projection != null ? projection : global.keySet().toArray(new String[0]);
            MatrixCursor c = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = global.get(columns[i]);
            }
            c.addRow(row);
            return c;
        } else if (path.equals("imsswitch")) {
            String service = projection != null && projection.length > 0 ? projection[0] : "";
            String enabled = seeded(mSwitches, "imsswitch", slot).get(service);
            return single("enabled", "1".equals(enabled) ? 1 : 0);
        } else if (path.equals("gcfconfig") || path.equals("debugconfig") || path.equals("userconfig")) {
            MatrixCursor c = new MatrixCursor(new String[] {"key", "value"});
            for (Map.Entry<String, String> e : table(path, slot).entrySet()) {
                c.addRow(new Object[] {e.getKey(), e.getValue()});
            }
            return c;
        } else if (path.equals("gcfinitrat")) {
            return single("rat", mGcfInitRat);
        } else if (path.equals("simmobility")) {
            return single("simmobility", mSimMobility);
        } else if (path.equals("nvlist")) {
            JsonElement nv = mSeed.getAsJsonObject("nvlist").get(Integer.toString(slot));
            return nv == null ? new MatrixCursor(new String[] {"nvlist"}) : single("nvlist", nv.getAsString());
        } else if (path.equals("smkupdatedinfo")) {
            return single("smkupdatedinfo", mSmkUpdatedInfo);
        } else if (path.equals("ims_info/rcs_ver")) {
            return single("rcs_version", mSeed.get("rcs_version").getAsString());
        }
        return null;
    }

    private void notifyProfiles() {
        getContext().getContentResolver().notifyChange(ImsSettings.ProfileTable.CONTENT_URI, null);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int slot = Seed.slot(uri);
        if (!path(uri).equals("profile") || values.getAsString("profile") == null) {
            return null;
        }
        JsonObject profile = JsonParser.parseString(values.getAsString("profile")).getAsJsonObject();
        int id = 0;
        for (JsonObject p : profiles(slot)) {
            id = Math.max(id, p.get("id").getAsInt());
        }
        if (!profile.has("id") || profile.get("id").getAsInt() <= 0 || findProfile(slot, text(profile, "id")) != null) {
            profile.addProperty("id", id + 1);
        }
        profiles(slot).add(stamp(profile, slot));
        notifyProfiles();
        return Uri.withAppendedPath(ImsSettings.ProfileTable.CONTENT_URI, text(profile, "id"));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int slot = Seed.slot(uri);
        String path = path(uri);
        switch (path) {
            case "profile/reset":
                mProfiles.remove(slot);
                notifyProfiles();
                return 1;
            case "global/reset":
            case "config/reset":
                mGlobal.remove(slot);
                return 1;
            case "imsswitchreset":
                mSwitches.remove(slot);
                return 1;
            case "global":
                Map<String, String> global = seeded(mGlobal, "global", slot);
                for (String key : values.keySet()) {
                    global.put(key, values.getAsString(key));
                }
                return 1;
            case "imsswitch":
                Map<String, String> switches = seeded(mSwitches, "imsswitch", slot);
                for (String key : values.keySet()) {
                    switches.put(key, values.getAsString(key));
                }
                return 1;
            case "gcfconfig":
            case "debugconfig":
            case "userconfig":
                for (String key : values.keySet()) {
                    table(path, slot).put(key, values.getAsString(key));
                }
                return 1;
            case "gcfinitrat":
                mGcfInitRat = values.getAsString("rat");
                return 1;
            case "simmobility":
                mSimMobility = values.getAsString("simmobility");
                return 1;
            case "smkupdatedinfo":
                mSmkUpdatedInfo = values.getAsString("smkupdatedinfo");
                return 1;
            case "selfprovisioning":
                Settings.System.putInt(getContext().getContentResolver(), "allow_volte_provisioning",
                        Boolean.TRUE.equals(values.getAsBoolean("status")) ? 1 : 0);
                return 1;
            case "selfwificallingactivation":
                ContentValues vowifi = new ContentValues();
                vowifi.put("wifi_call_enable", Boolean.TRUE.equals(values.getAsBoolean("status")) ? 1 : 0);
                return getContext().getContentResolver().update(VOWIFI_SETTING, vowifi, null, null);
            default:
                break;
        }
        if (path.startsWith("profile/") && values.getAsString("profile") != null) {
            JsonObject old = findProfile(slot, path.substring("profile/".length()));
            if (old == null) {
                return 0;
            }
            List<JsonObject> list = profiles(slot);
            list.set(list.indexOf(old), stamp(
                    JsonParser.parseString(values.getAsString("profile")).getAsJsonObject(), slot));
            notifyProfiles();
            return 1;
        }
        return 0;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int slot = Seed.slot(uri);
        String path = path(uri);
        if (path.startsWith("profile/")) {
            JsonObject p = findProfile(slot, path.substring("profile/".length()));
            if (p != null) {
                profiles(slot).remove(p);
                notifyProfiles();
                return 1;
            }
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
