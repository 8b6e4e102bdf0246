/*
 * Shows three on/off statuses (IMS self-provisioning, EAB and Wi-Fi calling activation) as
 * "ENABLE" or "DISABLE" text, each read from a system setting or a content provider. onCreate
 * stores the application content resolver in a static field that all the read and write helpers
 * use, so they depend on onCreate having run first. The two public request methods are view click
 * handlers. Each looks at the status label currently shown, writes the opposite state through
 * content provider updates, then calls updateUI to re-read and redraw all three labels.
 */
package com.samsung.advp.imssettings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class SelfProvisioning extends Activity{
    private static ContentResolver mResolver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.self_provisioning);
        // The resolver must be set before updateUI, because each read helper queries through it.
        mResolver = getApplicationContext().getContentResolver();
        updateUI();
    }

    /**
     * Rebuilds all three labels from fresh reads and holds no cached state, so calling it again
     * after a write shows whatever the sources now report.
     */
    private void updateUI() {
        TextView provisioning = findViewById(R.id.provisioningStatus);
        String log = "Provisioning : " + readProvisioningStatus();
        provisioning.setText(log);

        TextView eab = findViewById(R.id.eabStatus);
        String eabLog = "Eab : " + readEabStatus();
        eab.setText(eabLog);

        TextView vowifi = findViewById(R.id.VowifiStatus);
        String vowifiLog = "WIFI Activation : " + readWifiactivationStatus();
        vowifi.setText(vowifiLog);
    }

    /**
     * Scans the DM configuration rows for the first node whose name contains "EAB"; column 0 is
     * the node name and column 1 its value. Only the value "1" gives ENABLE. The loop stops at the
     * first matching node even when its value is not "1", so later EAB nodes are never looked at.
     * A null cursor or no matching row leaves DISABLE.
     */
    private String readEabStatus() {
        Uri dmUri = Uri.parse("content://com.samsung.rcs.dmconfigurationprovider/omadm/*");
        Cursor cursor = mResolver.query(dmUri, null, null, null, null);
        String ret = "DISABLE";

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String node = cursor.getString(0);
                    if (!TextUtils.isEmpty(node) && node.contains("EAB")) {
                        String value = cursor.getString(1);
                        if ((TextUtils.isEmpty(value) == false) && "1".equals(value)) {
                            ret = "ENABLE";
                        }
                        break;
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed only when the query returned one; the null case needs no
            // cleanup.
            cursor.close();
        }
        return ret;
    }

    private String readProvisioningStatus() {
        String provisioning = "DISABLE";

        // A missing setting yields the default -1, and any value other than 1 (for example 0 or
        // -1) is reported as DISABLE.
        int value = Settings.System.getInt(mResolver, "allow_volte_provisioning", -1);
        if (value == 1) {
            provisioning = "ENABLE";
        }

        return provisioning;
    }

    /**
     * Reads the wifi_call_enable column of the first row from the IWLAN settings provider; a null
     * or empty result keeps status at 0, which maps to DISABLE.
     */
    private String readWifiactivationStatus() {
        final String[] CONTENT_VOWIFISETTING_PROJECTION = new String[] {
            "wifi_call_enable"
        };
        Cursor cursor = null;
        int status = 0;

        try {
            Uri CONTENT_URI_VOWIFISETTING = Uri.parse("content://iwlansettings/todos/vowifisetting");
            cursor = mResolver.query(CONTENT_URI_VOWIFISETTING, CONTENT_VOWIFISETTING_PROJECTION, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                status = cursor.getInt(cursor.getColumnIndex(CONTENT_VOWIFISETTING_PROJECTION[0]));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
        } finally {
            // The finally block closes the cursor even when one of the exceptions above was
            // caught, and status then keeps whatever it held, normally 0.
            if (cursor != null) {
                cursor.close();
            }
        }

        String wifiActivationEnable = "DISABLE";
        if (status == 1) {
            wifiActivationEnable = "ENABLE";
        }

        return wifiActivationEnable;
    }

    /**
     * Click handler: chooses the new state from the label text rather than re-querying the
     * provider, then refreshes every label so the shown text comes from a fresh read after the
     * write.
     */
    public void requestWifiactivation(View view) {
        TextView vowifiView = findViewById(R.id.VowifiStatus);
        String value = vowifiView.getText().toString();

        if (!TextUtils.isEmpty(value) && value.contains("ENABLE")) {
            updateVowifiStatus(false);
        } else {
            updateVowifiStatus(true);
        }

        updateUI();
    }

    /**
     * Sends the requested state as a boolean "status" value to the IMS settings provider's self
     * Wi-Fi calling activation path; the update count is not checked.
     */
    private void updateVowifiStatus(boolean status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        Uri uri = Uri.parse("content://com.sec.ims.settings/selfwificallingactivation");
        mResolver.update(uri, values, null, null);
    }

    /**
     * Writes the same flag, as "1" or "0", to four OMA-DM IMS nodes in a single update call, so
     * they are switched together.
     */
    private void updateDMStatus(boolean status) {
        ContentValues values = new ContentValues();
        values.put("omadm/./3GPP_IMS/EAB_SETTING", status ? "1" : "0");
        values.put("omadm/./3GPP_IMS/LVC_ENABLED", status ? "1" : "0");
        values.put("omadm/./3GPP_IMS/VCE_CONFIG", status ? "1" : "0");
        values.put("omadm/./3GPP_IMS/VOLTE_ENABLED", status ? "1" : "0");
        Uri dmUri = Uri.parse("content://com.samsung.rcs.dmconfigurationprovider/");
        mResolver.update(dmUri, values, null, null);
    }

    /**
     * Same pattern as the Wi-Fi update, aimed at the self-provisioning path of the IMS settings
     * provider.
     */
    private void updateProvisioningStatus(boolean status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        Uri uri = Uri.parse("content://com.sec.ims.settings/selfprovisioning");
        mResolver.update(uri, values, null, null);
    }

    /**
     * Switches provisioning and the four DM nodes together, provisioning first, based on the label
     * shown, then redraws.
     */
    public void requestProvisioning(View view) {
        TextView provisioningView = findViewById(R.id.provisioningStatus);
        String value = provisioningView.getText().toString();

        if (!TextUtils.isEmpty(value) && value.contains("ENABLE")) {
            updateProvisioningStatus(false);
            updateDMStatus(false);
        } else {
            updateProvisioningStatus(true);
            updateDMStatus(true);
        }

        updateUI();
    }
}
