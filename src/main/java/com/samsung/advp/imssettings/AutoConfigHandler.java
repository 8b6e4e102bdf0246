/*
 * Maps local RCS setting keys to auto-configuration parameter names and content URIs. Two fixed
 * tables split the keys into a presence group and a capability-discovery group. translate gives
 * the parameter name, and getUriPath gives the group's path under the auto-configuration URI.
 * generateContentValues packs a value under the translated name for writing to that path.
 */
package com.samsung.advp.imssettings;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.sec.ims.settings.RcsConfigurationReader;

import java.util.HashMap;
import java.util.Map;

public class AutoConfigHandler {
    public static final String LOG_TAG = AutoConfigHandler.class.getSimpleName();

    /**
     * Key is the local setting name and value is the auto-configuration parameter name; the static
     * block fills it once and nothing changes it afterwards.
     */
    private static final Map<String, String> mCapabilityConfigMap = new HashMap<>();
    private static final Map<String, String> mPresenceConfigMap = new HashMap<>();

    static {
        mCapabilityConfigMap.put("avail_cache_exp", "capinfoexpiry");
        mCapabilityConfigMap.put("cap_poll_interval", "pollingperiod");

        mPresenceConfigMap.put("publish_timer", "publishtimer");
        mPresenceConfigMap.put("subscribe_max_entry", "max-number-ofsubscriptions-inpresence-list");
        mPresenceConfigMap.put("src_throttle_publish", "source-throttlepublish");
    }

    public static String translate(String origin) {
        Map<String, String> map;
        String value;

        // The presence table is checked first; an unknown key falls through to the capability
        // table and yields null.
        if(mPresenceConfigMap.get(origin) != null) {
            map = mPresenceConfigMap;
        } else {
            map = mCapabilityConfigMap;
        }

        value = map.get(origin);
        Log.d(LOG_TAG, "translate: " + origin + " to " + value);

        return value;
    }

    public static Uri getUriPath(String key) {
        // Stays null for keys in neither table.
        Uri uri = null;

        if (mPresenceConfigMap.containsKey(key)) {
            uri = Uri.withAppendedPath(
                    RcsConfigurationReader.AUTO_CONFIGURATION_URI,
                    "root/application/1/presence/");
        } else if (mCapabilityConfigMap.containsKey(key)) {
            uri = Uri.withAppendedPath(
                    RcsConfigurationReader.AUTO_CONFIGURATION_URI,
                    "root/application/1/capdiscovery/");
        }

        Log.d(LOG_TAG, "getUriPath: " + key + " : " + uri);
        return uri;
    }

    public static ContentValues generateContentValues(String key, Object value) {
        Log.d(LOG_TAG, "generateContentValues: " + key + " , " + value);

        if (!isAutoConfig(key)) {
            Log.d(LOG_TAG, "generateContentValues: not autoconfig, bail");
            return null;
        }

        ContentValues container = new ContentValues();

        key = translate(key);
        // Only String and Boolean values are copied; any other type returns an empty container.
        if (value instanceof String) {
            container.put(key, (String) value);
        } else if (value instanceof Boolean) {
            container.put(key, (Boolean) value);
        }

        return container;
    }

    /**
     * Check if given key is auto config or not.
     * @param key The key.
     * @return {@code true} if auto config, {@code false} otherwise.
     */
    public static boolean isAutoConfig(String key) {
        return (mPresenceConfigMap.containsKey(key) || mCapabilityConfigMap.containsKey(key));
    }
}
