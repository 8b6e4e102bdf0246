/*
 * Re-sends any broadcast it receives as the com.sec.android.internal.ims.CMCC_VOLTE broadcast,
 * without looking at the incoming action or extras.
 */
package com.samsung.advp.imssettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CmccVoLTEEnableReceiver extends BroadcastReceiver {
    public static final String LOG_TAG = CmccVoLTEEnableReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "Keystring is incomming...");

        context.sendBroadcast(new Intent("com.sec.android.internal.ims.CMCC_VOLTE"));
    }
}
