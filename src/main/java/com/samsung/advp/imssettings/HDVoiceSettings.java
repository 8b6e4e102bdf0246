package com.samsung.advp.imssettings;

import CaldaVia.OTPSecurity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SemSystemProperties;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.security.SecureRandom;

/**
 * Opens only to send the hdvoicesettinginfo broadcast and close. On ship builds it does so only
 * after an OTP check, unless the SIM operator is one of the two exempt ones.
 */
public class HDVoiceSettings extends PreferenceActivity {
    public static final String LOG_TAG = HDVoiceSettings.class.getSimpleName();

    private AlertDialog mOtpDialog;

    /**
     * Every path ends in finish(), directly or from a dialog button or cancel, so the activity
     * never stays on screen after a decision.
     */
    protected void onResume() {
        super.onResume();

        final String simOperator = SemSystemProperties.get("gsm.sim.operator.numeric");
        // SIMs of operators 45005 and 45003 skip the OTP check.
        if(!"45005".equals(simOperator) && !"45003".equals(simOperator)) {
            // ship builds require OTP authentication first; a dialog still showing from an
            // earlier resume is kept rather than stacked with another key
            if("true".equals(SemSystemProperties.get("ro.product_ship", "false"))) {
                if (mOtpDialog == null || !mOtpDialog.isShowing()) {
                    showOTPdialog();
                }
            } else {
                Intent intent = new Intent("com.samsung.ims.action.hdvoicesettinginfo");
                getWindow().getContext().sendBroadcast(intent);
                Log.d(LOG_TAG, "send com.samsung.ims.action.hdvoicesettinginfo");
                finish();
            }
        } else {
            Intent intent = new Intent("com.samsung.ims.action.hdvoicesettinginfo");
            getWindow().getContext().sendBroadcast(intent);
            Log.d(LOG_TAG, "send com.samsung.ims.action.hdvoicesettinginfo");
            finish();
        }
    }

    private void showOTPdialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final EditText inputOTP = new EditText(this);

        alertDialog.setTitle("OTP Authentication");

        // A new key is made for each dialog: the last five base-36 digits of the bits of a random
        // double, which come from its random fraction (the leading ones are its near-constant
        // exponent). It is shown to the user, who must type the code that CheckOTP accepts for
        // this key.
        String bits = Long.toString(Double.doubleToLongBits(new SecureRandom().nextDouble()), 36);
        String key = bits.substring(bits.length() - 5);
        alertDialog.setMessage("" + "Key : " + key);
        alertDialog.setView(inputOTP);

        alertDialog.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String strOTP = inputOTP.getText().toString().trim();
                    // The input is trimmed first, so surrounding spaces do not cause a mismatch. A
                    // match sends the same broadcast as the non-ship path.
                    if(new OTPSecurity().CheckOTP(strOTP, key)) {
                        Intent intent = new Intent("com.samsung.ims.action.hdvoicesettinginfo");
                        getWindow().getContext().sendBroadcast(intent);
                        Log.d(LOG_TAG, "send com.samsung.ims.action.hdvoicesettinginfo");
                        finish();
                    } else {
                        Toast.makeText(HDVoiceSettings.this,
                                getString(R.string.not_allowed_to_ship_build),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
         });

        alertDialog.setNegativeButton("Cancel",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   Toast.makeText(HDVoiceSettings.this,
                           getString(R.string.not_allowed_to_ship_build),
                           Toast.LENGTH_SHORT).show();
                   finish();
                }
            });

        // Back or a touch outside the dialog counts as a refusal, the same as Cancel.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(HDVoiceSettings.this,
                        getString(R.string.not_allowed_to_ship_build),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        mOtpDialog = alertDialog.show();
    }
}
