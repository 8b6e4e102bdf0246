/*
 * Stand-in for the IMS service's user configuration, kept in the settings provider.
 */
package com.sec.ims.settings;

import android.content.Context;
import android.net.Uri;

public class UserConfiguration {
    private static final Uri TABLE = Uri.withAppendedPath(ImsSettings.AUTHORITY_URI, "userconfig");

    public static String getUserConfig(Context context, String key, String def) {
        return KeyValueTable.get(context, TABLE, key, def);
    }

    public static void setUserConfig(Context context, String key, String value) {
        KeyValueTable.set(context, TABLE, key, value);
    }
}
