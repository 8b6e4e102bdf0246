/*
 * Opens MainActivity when the secret-code broadcast arrives, passing an access level as the
 * intent's MIME type. The level is all on debuggable builds or when the OMC sales code is FTM, and
 * limited otherwise.
 */
package com.samsung.advp.imssettings;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SemSystemProperties;
import android.util.Log;

import com.samsung.advp.imssettings.utils.ImsSettingsUtility;

public class DialerCodeReceiver extends BroadcastReceiver {
    public static final String LOG_TAG = SecretCodeReceiver.class.getSimpleName();

    /**
     * Read once, when the class loads; a property value of 1 marks a debuggable build.
     */
    private static final boolean ENG_MODE =
            SemSystemProperties.getInt("ro.debuggable", 0) == 1;

    /**
     * Set again on every matching onReceive before it is used.
     */
    public String limited_code = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals("com.samsung.android.action.SECRET_CODE")) {
            return;
        }

        Intent i = new Intent("android.intent.action.MAIN");

        Log.d(LOG_TAG, "77467");

        if (ENG_MODE) {
            limited_code = "all";
        } else {
            limited_code = "limited";
        }

        String salesCode = ImsSettingsUtility.getOmcCode();
        Log.d(LOG_TAG,  "SalesCode = " + salesCode);
        if ("FTM".equals(salesCode)) {
            limited_code = "all";
        }

        try {
            i.setClass(context, MainActivity.class);
            // A receiver's context is not an activity, so the new-task flag is required to start
            // an activity from it.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setType(limited_code);
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            i.setClass(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setType(limited_code);
            context.startActivity(i);
        }
    }
}
