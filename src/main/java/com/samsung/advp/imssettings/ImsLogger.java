/*
 * Each time the screen resumes, it sends a force-logging start broadcast to the IMS logger
 * package, shows a wait toast and closes itself at once.
 */
package com.samsung.advp.imssettings;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class ImsLogger extends PreferenceActivity {
    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent("com.sec.imslogger.action_start");
        intent.setPackage("com.sec.imslogger");
        intent.putExtra("mode", "FORCELOGGING");
        getWindow().getContext().sendBroadcast(intent);

        Toast.makeText(getWindow().getContext(), "Starting IMSLogger... Please wait a moment", Toast.LENGTH_LONG)
                .show();

        this.finish();
    }
}
