/*
 * Opens the settings screen in full mode when the secret-code broadcast arrives. It starts
 * MainActivity in a new task with the intent type "all", which MainActivity reads as its mode.
 */
package com.samsung.advp.imssettings;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SecretCodeReceiver extends BroadcastReceiver {
    public static final String LOG_TAG = SecretCodeReceiver.class.getSimpleName();
    public static String limited_code = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!intent.getAction().equals("com.samsung.android.action.SECRET_CODE"))
            return;

        Intent mainIntent = new Intent("android.intent.action.MAIN");

        Log.d(LOG_TAG, "467");
        limited_code = "all";
        try {
            mainIntent.setClass(context, MainActivity.class);
            // NEW_TASK is needed because the activity is started from a receiver's context, not
            // from an activity.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.setType(limited_code);
            context.startActivity(mainIntent);
        } catch (ActivityNotFoundException e) {
            mainIntent.setClass(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.setType(limited_code);
            context.startActivity(mainIntent);
        }
    }
}
