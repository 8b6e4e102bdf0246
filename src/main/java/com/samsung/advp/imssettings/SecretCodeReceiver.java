package com.samsung.advp.imssettings;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens the IMS settings screen from a secret-code broadcast.
 */
public class SecretCodeReceiver extends BroadcastReceiver {
    public static final String LOG_TAG = SecretCodeReceiver.class.getSimpleName();
    public static String limited_code = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (!intent.getAction().equals("com.samsung.android.action.SECRET_CODE"))
            return;

        Intent intent1 = new Intent("android.intent.action.MAIN");

                Log.d(LOG_TAG, "467");
                // "all" is passed as the intent type, which MainActivity reads as its mode, giving
                // the full settings set.
                limited_code = "all";
                try {
                    intent1.setClass(context, MainActivity.class);
                    // A new task is required when starting an activity from a receiver context.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.setType(limited_code);
                    context.startActivity(intent1);
                } catch (ActivityNotFoundException e) {
                    intent1.setClass(context, MainActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.setType(limited_code);
                    context.startActivity(intent1);

            }
    }
}
