/*
 * Stand-in for the IMS service's settings contract: the tables of its content://com.sec.ims.settings
 * provider.
 */
package com.sec.ims.settings;

import android.net.Uri;

public class ImsSettings {
    public static final String AUTHORITY = "com.sec.ims.settings";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static class GlobalTable {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "global");
    }

    public static class GcfConfigTable {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "gcfconfig");
    }

    public static class ProfileTable {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "profile");
    }

    static Uri forSlot(String path, int phoneId) {
        return Uri.withAppendedPath(AUTHORITY_URI, path).buildUpon()
                .fragment("simslot" + phoneId).build();
    }
}
