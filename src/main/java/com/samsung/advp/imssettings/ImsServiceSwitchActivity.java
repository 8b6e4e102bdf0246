/*
 * An IMS settings screen that shows on/off switches for VoLTE and RCS services of the current SIM
 * slot, reads each switch state from the IMS settings content provider and writes changes through
 * an ImsManager. On each resume the activity builds and connects a fresh ImsManager and hands it
 * to its fragment; the connection listener fills the switches once the service is up, and onPause
 * disconnects the manager and hides the fragment. The static mCode, taken from the launching
 * intent's type, decides whether the fragment loads the full layout or the carrier-limited one. On
 * ship builds for certain OMC codes an OTP dialog must be passed, or the activity finishes.
 */
package com.samsung.advp.imssettings;

import CaldaVia.OTPSecurity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SemSystemProperties;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.sec.ims.ImsManager;
import com.sec.ims.settings.ImsProfile;

import java.security.SecureRandom;

public class ImsServiceSwitchActivity extends PreferenceActivity {
    static private final String LOG_TAG = ImsServiceSwitchActivity.class.getSimpleName();

    /**
     * Base URI of the provider table that holds per-slot switch states; isImsSwitchEnabled appends
     * a "simslot<id>" fragment to pick the slot.
     */
    static private final Uri URI_IMS_SWITCH = Uri
            .parse("content://com.sec.ims.settings/imsswitch");

    /**
     * Created in onCreate and reused across resumes, but only added to the activity in onResume;
     * its mImsManager is replaced on every resume and on every SIM slot switch.
     */
    private ImsServiceSwitchPreferenceFragment mFragment;
    /**
     * Static so the static nested fragment can read it in its own onCreate. It must be set before
     * the fragment is added, which holds because onCreate assigns it and onResume adds the
     * fragment.
     */
    private static String mCode;

   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		String code = ImsSettingsUtility.getOmcCode();

        // Ship builds for these carriers require OTP authentication
        if("KOO".equals(code) || "SKT".equals(code) || "SKC".equals(code)
				 || "KTT".equals(code) || "KTC".equals(code) || "LGT".equals(code)|| "LUC".equals(code))
		{
			// The property defaults to "false", so a device without it counts as a non-ship build
			// and skips the OTP dialog.
			if("true".equals(SemSystemProperties.get("ro.product_ship","false")))
			{
				// The dialog does not block: onCreate carries on and the screen is built behind
				// it. Only a failed or cancelled check finishes the activity.
				showOTPdialog();
			}
		}
				
        // A null type or "all" gives the full layout; any other value makes the fragment limited.
        mCode = getIntent().getType();
        mFragment = new ImsServiceSwitchPreferenceFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Connect IMS Manager
        mFragment.mImsManager = new ImsManager(this, imsConnectionListener,
                ImsSettingsUtility.getCurrentPhoneId());
        // Connecting is asynchronous, so the switches are filled in
        // imsConnectionListener.onConnected rather than here.
        mFragment.mImsManager.connectService();

        // onPause hides the fragment instead of removing it, so later resumes show it again. On
        // the first resume it is not yet added and is placed into the content view.
        if (mFragment.isAdded() && mFragment.isHidden()) {
            // If the fragment is already added, just show
            getFragmentManager().beginTransaction().show(mFragment).commit();
        } else {
            // If not, add it
            getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mFragment.mImsManager != null) {
            // Each onResume creates a new manager, so this disconnect pairs with that resume's
            // connectService.
            mFragment.mImsManager.disconnectService();
        }

        if (mFragment.isAdded()) {
            // While hidden, onConnected skips fillUi, so a connection that completes in the
            // background does not refresh the screen.
            getFragmentManager().beginTransaction().hide(mFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the id onOptionsItemSelected reacts to. The title names the slot in use,
        // e.g. "SIM SLOT 0".
        MenuItem item = menu.add(0, 1, 0, "SIM SLOT " + ImsSettingsUtility.getCurrentPhoneId());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item.setEnabled(true);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // A single-SIM device has no other slot to switch to, so the item is hidden.
        if (!ImsSettingsUtility.isMultiSim(getApplicationContext())) {
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if(item.getItemId() == 1) {
            // Advances to the next slot and retitles the item to match, e.g. from "SIM SLOT 0" to
            // "SIM SLOT 1" on a dual-SIM device.
            int phoneId = ImsSettingsUtility.getNextPhoneId(getApplicationContext());
            item.setTitle("SIM SLOT " + phoneId);
            // The helper returns the manager for the new slot, and it replaces the fragment's
            // manager so later switch changes go to that slot.
            mFragment.mImsManager = ImsSettingsUtility.switchImsManager(
                    this, mFragment.mImsManager, imsConnectionListener, phoneId);
            // Calling onResume directly reruns fillUi, so the switches show the new slot's states
            // at once.
            mFragment.onResume();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Holds the switch preferences and maps each change to an ImsManager call. It reads switch
     * states through isImsSwitchEnabled and relies on the activity to set mImsManager before any
     * change or refresh.
     */
    public static class ImsServiceSwitchPreferenceFragment
            extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        private ImsManager mImsManager = null;
        /**
         * True when a carrier-specific intent type was given; it selects the carrier layout and
         * stops fillUi from touching the VoLTE master switch.
         */
        private boolean mIsLimited = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Log.d(LOG_TAG, "mcode : " + mCode);
            if(mCode != null && !"all".equals(mCode)) {
                mIsLimited = true;
                addPreferencesFromResource(R.xml.ims_switch_carrier_preference);
            } else {
                addPreferencesFromResource(R.xml.ims_switch_preference);
            }

            // Use the preference screen title for the action bar
            CharSequence title = getPreferenceScreen().getTitle();
            if (title != null && title.length() > 0) {
                ActionBar actionbar = getActivity().getActionBar();
                if (actionbar != null) {
                    actionbar.setTitle(title);
                }
            }

            // Neither master switch is null-checked, so both layouts must contain both of them.
            Preference pref = findPreference("mmtel_master");
            pref.setOnPreferenceChangeListener(this);

            pref = findPreference("rcs_master");
            pref.setOnPreferenceChangeListener(this);

            String[] services;

            services = ImsProfile.getVoLteServiceList();
            for (String serviceName : services) {
                pref = findPreference(serviceName);
                if (pref == null) continue;

                pref.setOnPreferenceChangeListener(this);
                // Ties each VoLTE service switch to its master, so Android disables the service
                // switch while the master is off. Services absent from the loaded layout are
                // skipped.
                pref.setDependency("mmtel_master");
            }

            services = ImsProfile.getRcsServiceList();
            for (String serviceName : services) {

                pref = findPreference(serviceName);
                if (pref == null) continue;

                pref.setOnPreferenceChangeListener(this);
                pref.setDependency("rcs_master");
            }

            ImsSettingsUtility.getCscFeatureState();

            if(mIsLimited){
                // In limited mode every entry of this category is removed, if the category exists.
                PreferenceCategory cat = (PreferenceCategory) findPreference("limited_category");
                if (cat != null) {
                    cat.removeAll();
                }
            }

        }

        @Override
        public void onResume() {
            super.onResume();
            // mImsManager stays null until the activity's first onResume assigns it, so a fragment
            // resume before then skips filling the UI.
            if (mImsManager != null) {
                Log.d(LOG_TAG, "onResume!");
                fillUi();
            }
        }

        /**
         * Called from onResume, from onConnected and after a master switch changes; it sets every
         * switch from the provider for the current slot.
         */
        public void fillUi() {
            int phoneId = ImsSettingsUtility.getCurrentPhoneId();

            // A negative id means no valid slot, so the title bar is left unchanged; the switch
            // lookups below still run with that id.
            if (phoneId >= 0) {
                ImsSettingsUtility.setMnoNameTitleBar(getActivity());

            }

            ImsSettingsUtility.getCscFeatureState();
            boolean volte = isImsSwitchEnabled(phoneId, "volte");
            boolean rcs = isImsSwitchEnabled(phoneId, "rcs");
            Log.d(LOG_TAG + "<" + phoneId + ">", "fillUi: volte [" + volte + "], rcs [" + rcs + "]");

            if(!mIsLimited) {
                SwitchPreference master = (SwitchPreference) findPreference("mmtel_master");
                master.setChecked(volte);
            }

            ((SwitchPreference) findPreference("rcs_master")).setChecked(rcs);

            String[] services;

            services = ImsProfile.getVoLteServiceList();
            for (String serviceName : services) {
                SwitchPreference pref = (SwitchPreference) findPreference(serviceName);
                if (pref == null) continue;

                pref.setChecked(isImsSwitchEnabled(phoneId, serviceName));
            }

            services = ImsProfile.getRcsServiceList();
            for (String serviceName : services) {
                SwitchPreference pref = (SwitchPreference) findPreference(serviceName);
                if (pref == null) continue;

                pref.setChecked(isImsSwitchEnabled(phoneId, serviceName));
            }

        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning false rejects the change, so a non-switch preference keeps its old value.
            if (!(preference instanceof SwitchPreference)) return false;

            // SwitchPreference passes its new checked state as a Boolean.
            boolean isEnable = (Boolean) newValue;
            String key = preference.getKey();

            Log.d(LOG_TAG, "onPreferenceChange: " + key + " : " + isEnable);
            // A master change may alter the stored states of the child services, so the whole
            // screen is re-read; a single service change leaves the other switches as they are.
            if ("mmtel_master".equals(key)) {
                mImsManager.enableService("volte", isEnable);
                fillUi();
            } else if ("rcs_master".equals(key)) {
                mImsManager.enableRcs(isEnable);
                fillUi();
            } else {
                mImsManager.enableService(key, isEnable);
            }
            // Returning true lets the switch keep the value the user chose.
            return true;
        }

        /**
         * Returns true only when the first row's "enabled" column is 1. A detached fragment, a
         * null cursor, an empty result or a missing column all give false.
         */
        private boolean isImsSwitchEnabled(int phoneId, String serviceName) {
            Context context = getActivity();
            boolean returnValue = false;

            if (context == null) {
                Log.e(LOG_TAG + "<" + phoneId + ">", "Fragment is not ready");
                return false;
            }

            // For phoneId 1 the fragment is "simslot1"; the service name is passed as the
            // projection, while the result is read from the "enabled" column.
            Uri uri = URI_IMS_SWITCH.buildUpon().fragment("simslot" + phoneId).build();
            Cursor cursor = context.getContentResolver()
                    .query(uri, new String[] { serviceName }, null, null, null);
            if (cursor == null) {
                Log.e(LOG_TAG, "isImsSwitchEnabled(" + serviceName + "): [" + returnValue + "] - Not found!");
                return returnValue;
            }

            try {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the column is
                    // absent; the catch below then leaves the result false.
                    int enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled"));
                    Log.d(LOG_TAG + "<" + phoneId + ">", "isImsSwitchEnabled("
                            + serviceName + "): [" + enabled + "]");
                    returnValue = (enabled == 1);
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG + "<" + phoneId + ">", "isImsSwitchEnabled(" + serviceName
                        + "): [" + returnValue + "] - Exception!");
            } finally {
                // Closing in finally releases the cursor whether or not the read throws.
                cursor.close();
            }

            return returnValue;
        }
    }

    /**
     * Shared by every ImsManager the activity creates, on resume and on a slot switch.
     */
    private ImsManager.ConnectionListener imsConnectionListener = new ImsManager.ConnectionListener() {
        @Override
        public void onConnected() {
            Log.d(LOG_TAG, "Connected.");
            // The connection can complete while the fragment is hidden or not yet attached. In
            // that case filling is skipped, and the next resume or connection does it.
            if (mFragment.isAdded() && !mFragment.isHidden()) {
                mFragment.fillUi();
            }
        }

        @Override
        public void onDisconnected() {
            Log.d(LOG_TAG, "Disconnected.");
        }
    };

	private void showOTPdialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText inputOTP = new EditText(this);
		alert.setTitle("OTP Authentication");

		// A double in [0,1) has a non-negative bit pattern, so the base-36 text has no minus sign.
		// The last five characters, which come from the random fraction rather than the
		// near-constant exponent, become the key shown to the user and checked against the
		// entered OTP.
		final String bits = Long.toString(Double.doubleToLongBits(new SecureRandom().nextDouble()),
			Character.MAX_RADIX);
		// This key is shown to the user and is the value the entered OTP is checked against.
		final String d = bits.substring(bits.length() - 5);
		alert.setMessage("Key : "+d);
		alert.setView(inputOTP);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton)	{
			String SerialNumber = inputOTP.getText().toString().trim();
			OTPSecurity otpsecurity = new OTPSecurity();
			// A passing check only dismisses the dialog and leaves the screen open; a failing one
			// shows a toast and finishes the activity.
			boolean result = otpsecurity.CheckOTP(SerialNumber, d);
			if(!result)
			{
				Toast.makeText(ImsServiceSwitchActivity.this, getString(R.string.not_allowed_to_ship_build), Toast.LENGTH_SHORT).show();
				finish();
			}
			}
		});

		// Declining the check ends the activity just as a wrong OTP does.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			Toast.makeText(ImsServiceSwitchActivity.this, getString(R.string.not_allowed_to_ship_build), Toast.LENGTH_SHORT).show();
			finish();
			}
		});

		// Cancelling the dialog without pressing a button also finishes the activity, so passing
		// the OTP is the only way to stay.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			Toast.makeText(ImsServiceSwitchActivity.this, getString(R.string.not_allowed_to_ship_build), Toast.LENGTH_SHORT).show();
			finish();
			}
		});
		alert.show();
	}

}
