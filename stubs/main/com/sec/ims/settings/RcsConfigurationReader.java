/*
 * Stand-in for the RCS configuration contract: where the RCS autoconfiguration provider lives.
 */
package com.sec.ims.settings;

import android.net.Uri;

public class RcsConfigurationReader {
    public static final Uri AUTO_CONFIGURATION_URI =
            Uri.parse("content://com.samsung.rcs.autoconfigurationprovider");
}
