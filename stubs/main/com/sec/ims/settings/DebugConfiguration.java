/*
 * Stand-in for the IMS service's debug configuration, kept per slot in the settings provider.
 */
package com.sec.ims.settings;

import android.content.Context;

public class DebugConfiguration {
    public static String getDebugConfig(Context context, int phoneId, String key, String def) {
        return KeyValueTable.get(context, ImsSettings.forSlot("debugconfig", phoneId), key, def);
    }

    public static void setDebugConfig(Context context, int phoneId, String key, String value) {
        KeyValueTable.set(context, ImsSettings.forSlot("debugconfig", phoneId), key, value);
    }
}
