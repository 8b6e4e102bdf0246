/*
 * Shows an IMS settings screen and sends its edits to the IMS settings content providers. The
 * preference layout depends on the launch mode and the device's sales code. onCreate saves the
 * intent type in the static mCode, replacing it with "limited" when ImsSettingsUtility.isChn() is
 * true. It then reads the GCF flag from the GCF config table and only after that installs
 * MainPreferenceFragment, which reads both while it builds its screen. The fragment stages
 * global-setting edits and sets mIsChanged, and onKeyDown writes them in one update when Back is
 * pressed. The GCF, PCT and legacy SMS toggles take effect at once, and the options menu offers a
 * four-step reset of the current SIM slot.
 */
package com.samsung.advp.imssettings;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SemSystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.samsung.android.feature.SemCscFeature;
import com.sec.ims.settings.DebugConfiguration;
import com.sec.ims.settings.GlobalSettings;
import com.sec.ims.settings.ImsSettings;
import com.sec.ims.settings.UserConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends PreferenceActivity {
    /**
     * Shared by the activity and the fragment. It is loaded from the database in onCreate and
     * changed by the GCF dialog buttons, and fillUi copies it into the checkbox.
     */
    private static Boolean mIsGcfMode = false;

    /**
     * Launch mode taken from the intent type. Null or "all" gives the full layout and the reset
     * menu; any other value gives a layout chosen by sales code. It is static so the static nested
     * fragment can read it.
     */
    private static String mCode;
    /**
     * Static so the fragment's dialogs and the static updateEntitlementUrl can reach the
     * providers. It is assigned in onCreate, so it is null until the activity has been created.
     */
    private static ContentResolver mCR;
    /**
     * Base URI of the entitlement config provider; updateEntitlementUrl appends
     * config/entitlement_url to it.
     */
    public static final Uri ES_AUTHORITY_URI = Uri
            .parse("content://com.samsung.ims.entitlementconfig.provider");
    /**
     * Held so that onKeyDown can read the fragment's staged changes and mIsChanged flag.
     */
    private MainPreferenceFragment mFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ImsSettingsApp", "onCreate()");

        // The invalid-ISIM dialog is only a notice, and setup carries on behind it.
        if (!ImsSettingsUtility.isIsimDataValid(getApplicationContext())) {
            makeInvalidSimDialog();
        }
        // Clamps the stored phone id at zero, e.g. -1 becomes 0 while 1 stays 1, so the simslot
        // fragments built in the reset dialog never hold a negative slot.
        ImsSettingsUtility.setCurrentPhoneId(Math.max(0, ImsSettingsUtility.getCurrentPhoneId()));
        // Must be set before getGcfModeFromDB below, which queries through it.
        mCR = getApplicationContext().getContentResolver();

        // Each launch takes its mode from its own intent's type.
        mCode = getIntent().getType();
        if (ImsSettingsUtility.isChn()) {
            Log.d("ImsSettingsApp", "mCode force change : " + mCode + " --> limited");
            mCode = "limited";
        }

        // Read before the fragment exists, so fillUi can show the stored GCF state on its first
        // resume.
        mIsGcfMode = getGcfModeFromDB();

        mFragment = new MainPreferenceFragment();
        // The fragment is created only after mCode and mIsGcfMode are final, because its onCreate
        // reads both.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();

        Log.d("ImsSettingsApp", "onCreate() done!");
    }

    /**
     * Preference screen that inflates the chosen layout and shows stored values on each resume. It
     * applies the mode toggles at once and stages other edits for the activity to save when Back
     * is pressed.
     */
    public static class MainPreferenceFragment
            extends SummaryPreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        /**
         * Set by onPreferenceChange for every edit except the RCS lists; the activity writes
         * mUpdateValues only while this is true.
         */
        private boolean mIsChanged = false;
        /**
         * mUpdateValues holds only the keys changed in this session and is sent to the global
         * table. mViewValues starts from GlobalSettings' values and gets the same edits.
         */
        private ContentValues
                mUpdateValues,
                mViewValues;

        /**
         * The framework needs a public no-argument constructor to recreate the fragment.
         */
        public MainPreferenceFragment() {
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Log.d("ImsSettingsApp", "mcode : " + mCode);
            String omcCode = ImsSettingsUtility.getOmcCode();
            // Any mode other than null or "all" gets a layout chosen by sales code, and the first
            // match wins. For example, "ATT" with the editable-setting CSC feature off falls
            // through to the KOR and CHN checks and then to the generic carrier layout.
            if (mCode != null && !"all".equals(mCode)) {
                if ("TMB".equals(omcCode)
                        || "TMK".equals(omcCode)
                        || "XAR".equals(omcCode)
                        || "DSH".equals(omcCode)) {
                    addPreferencesFromResource(R.xml.main_tmb_preference);
                } else if ("FTM".equals(omcCode)
                        || "DTR".equals(omcCode)
                        || "DTM".equals(omcCode)
                        || "SWC".equals(omcCode)) {
                    addPreferencesFromResource(R.xml.main_ftm_preference);
                } else if ("MOB".equals(omcCode)) {
                    addPreferencesFromResource(R.xml.main_mob_preference);
                } else  if ("ATT".equals(omcCode)
                            && SemCscFeature.getInstance().getBoolean("CscFeature_IMS_EnableEditableSetting")) {
                        addPreferencesFromResource(R.xml.main_att_preference);
                } else  if (ImsSettingsUtility.isKor()) {
                    addPreferencesFromResource(R.xml.main_kor_preference);
                } else if (ImsSettingsUtility.isChn()) {
                    addPreferencesFromResource(R.xml.main_chn_preference);
                } else {
                    addPreferencesFromResource(R.xml.main_carrier_preference);
                }
            } else {
                addPreferencesFromResource(R.xml.main_preference);
            }
            // Runs after inflation, because it removes categories from the screen that was just
            // built.
            removePreferenceByOperator(omcCode);

            GlobalSettings gs = GlobalSettings.getInstance(getActivity());
            // Falls back to an empty set, so the later puts in onPreferenceChange never meet null.
            if (gs != null) {
                mViewValues = gs.getValues();
            } else {
                mViewValues = new ContentValues();
            }
            // Starts empty on every create, so only edits made on this screen are sent on Back.
            mUpdateValues = new ContentValues();

            updateSummary(getPreferenceScreen());
        }

        public void onResume() {
            super.onResume();

            fillUi();
        }

        /**
         * Sets each widget from its stored source: the RCS lists from user config, GCF from
         * mIsGcfMode, PCT from a system property. A preference missing from the inflated layout is
         * skipped.
         */
        private void fillUi() {
            ListPreference homePref = (ListPreference) findPreference("rcs_home_pref");
            if (homePref != null) {
                // The stored value defaults to "0" and also serves as the entry index for the
                // summary, e.g. "2" shows the third entry. Text that is not a number leaves the
                // index at 0.
                String homeValue = UserConfiguration.getUserConfig(getActivity(),
                        "rcs_home_pref", "0");
                homePref.setValue(homeValue);
                int homeIndex = 0;
                try {
                    homeIndex = Integer.parseInt(homePref.getValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                Log.e("ImsSettingsApp", "RCS_HOME_PREF" + " = " + "["+homeIndex+"]");
                homePref.setSummary(homePref.getEntries()[homeIndex]);
            }

            ListPreference roamingPref = (ListPreference) findPreference("rcs_roaming_pref");
            if (roamingPref != null) {
                // Same scheme as the home list: the stored value is the summary's entry index,
                // defaulting to 0.
                String roamingValue = UserConfiguration.getUserConfig(getActivity(),
                        "rcs_roaming_pref", "0");
                roamingPref.setValue(roamingValue);
                int roamingIndex = 0;
                try {
                    roamingIndex = Integer.parseInt(roamingPref.getValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                Log.e("ImsSettingsApp", "RCS_ROAMING_PREF" + " = " + "["+roamingIndex+"]");
                roamingPref.setSummary(roamingPref.getEntries()[roamingIndex]);
            }
            CheckBoxPreference cb = (CheckBoxPreference) findPreference("gcf_mode");
            if (cb != null) {
                cb.setChecked(mIsGcfMode.booleanValue());
            }

            cb = (CheckBoxPreference) findPreference("pct_mode");
            if (cb != null) {
                // Only the exact value "1" counts as on; updatePctMode turns the mode off by
                // writing an empty string.
                if ("1".equals(SemSystemProperties.get("persist.ims.pctmode", "")))
                    cb.setChecked(true);
                else
                    cb.setChecked(false);
            }

            cb = (CheckBoxPreference)findPreference("sms_mode");
            if (cb != null) {
                // The flag is set to true locally, so whenever the box exists it is shown checked.
                boolean lLegacySmsOverIms = true;
                Log.d("ImsSettingsApp", "mlegacyImsSms = " + lLegacySmsOverIms);
                if (lLegacySmsOverIms) {
                    Log.d("ImsSettingsApp", "legacySms true");
                    cb.setChecked(true);
                }
            } else {
                Log.d("ImsSettingsApp", "sms_mode checkpref is null");
            }
        }

        /**
         * The three toggles are handled here on click, not in onPreferenceChange, and isChecked
         * already holds the new state. Returns true only for these toggles, so other clicks go on
         * to default handling. If a box is missing from the layout, equals(null) is false and that
         * branch is skipped.
         */
        public boolean onPreferenceTreeClick(PreferenceScreen ps, Preference p) {
            CheckBoxPreference cbGcfMode = (CheckBoxPreference)findPreference("gcf_mode");
            CheckBoxPreference cbPctMode = (CheckBoxPreference)findPreference("pct_mode");
            CheckBoxPreference cbLegacySmsMode = (CheckBoxPreference)findPreference("sms_mode");

            if (p.equals(cbGcfMode)) {
                boolean checked = cbGcfMode.isChecked();
                updateGcfMode(checked);
                return true;
            }

            if (p.equals(cbPctMode)) {
                boolean checked = cbPctMode.isChecked();
                updatePctMode(checked);
                return true;
            }

            if (p.equals(cbLegacySmsMode)) {
                boolean checked = cbLegacySmsMode.isChecked();
                updateSmsMode(checked);
                return true;
            }

            return false;
        }

        /**
         * RCS list choices go straight to user config, and the entitlement URL goes straight to
         * its provider. Other Boolean or String values are staged in both value sets for the save
         * on Back.
         */
        public boolean onPreferenceChange(Preference p, Object newValue) {
            super.onPreferenceChange(p, newValue);

            // Matched without regard to case. These keys return before mIsChanged is set, so they
            // do not cause a global update on Back.
            if ("rcs_home_pref".equalsIgnoreCase(p.getKey())
                    || "rcs_roaming_pref".equalsIgnoreCase(p.getKey())) {

                UserConfiguration.setUserConfig(getActivity(), p.getKey(), (String)newValue);
                return true;
            }
            // Set before the type checks, so a value of any other type still marks the screen as
            // changed without staging anything.
            this.mIsChanged = true;
            if ((newValue instanceof Boolean)) {
                this.mUpdateValues.put(p.getKey(), (Boolean)newValue);
                this.mViewValues.put(p.getKey(), (Boolean)newValue);
            } else if ((newValue instanceof String)) {
                if (p.getKey().equals(getResources().getString(R.string.entitlement_url))) {
                    if (!MainActivity.updateEntitlementUrl((String)newValue)) {
                        Toast.makeText(getContext(), "Invalid URL: " + newValue, Toast.LENGTH_LONG).show();
                    }
                    // Returns false whether or not the URL was accepted, so the preference does
                    // not keep the new text itself.
                    return false;
                } else {
                    // Clearing a field stages null instead of an empty string, so the key is
                    // cleared on save.
                    if (((String)newValue).isEmpty()) {
                        this.mUpdateValues.putNull(p.getKey());
                        this.mViewValues.putNull(p.getKey());
                    } else {
                        this.mUpdateValues.put(p.getKey(), (String)newValue);
                        this.mViewValues.put(p.getKey(), (String)newValue);
                    }
                }
            }
            return true;
        }

        /**
         * Removes sections the sales code does not use: self-provisioning unless VZW, CCT or TFN,
         * and entitlement config and reset unless TMB, TMK or DSH. It also removes the IMS logger
         * and entitlement reset on a shipped user build in limited mode.
         */
        private void removePreferenceByOperator(String omcCode) {
            if (!("VZW".equals(omcCode)
                    || "CCT".equals(omcCode)
                    || "TFN".equals(omcCode))) {

                PreferenceScreen imsSettings = (PreferenceScreen) findPreference(
                        getResources().getString(R.string.volte_settings_main));
                PreferenceCategory selfProv = (PreferenceCategory) findPreference(
                        getResources().getString(R.string.self_provisioning));
                // Every removal checks for null, because the chosen layout may lack the screen or
                // the category.
                if (imsSettings != null && selfProv != null) {
                    imsSettings.removePreference(selfProv);
                }
            }

            if (!("TMB".equals(omcCode)
                    || "TMK".equals(omcCode)
                    || "DSH".equals(omcCode))) {
                PreferenceScreen imsSettings = (PreferenceScreen) findPreference(
                        getResources().getString(R.string.volte_settings_main));

                PreferenceCategory entitlementConfig = (PreferenceCategory) findPreference(
                        getResources().getString(R.string.entitlement_config));

                PreferenceCategory entitlementReset = (PreferenceCategory) findPreference(
                        getResources().getString(R.string.entitlement_reset));

                if (imsSettings != null && entitlementConfig != null) {
                    imsSettings.removePreference(entitlementConfig);
                }
                if (imsSettings != null && entitlementReset != null) {
                    imsSettings.removePreference(entitlementReset);
                }
            }

            // All three conditions must hold: build type "user", ro.product_ship "true" (default
            // "false"), and mode "limited".
            String productShip = SemSystemProperties.get("ro.product_ship", "false");
            if ("user".equalsIgnoreCase(Build.TYPE)
                    && "true".equalsIgnoreCase(productShip)
                    && (MainActivity.mCode != null)
                    && ("limited".equalsIgnoreCase(MainActivity.mCode))) {

                PreferenceScreen imsSettings = (PreferenceScreen) findPreference(
                        getResources().getString(R.string.volte_settings_main));

                PreferenceCategory debugIMSLoggerCategory = (PreferenceCategory) findPreference(
                        getResources().getString(R.string.debug_Imslogger));

                PreferenceCategory entitlementReset = (PreferenceCategory) findPreference(
                        getResources().getString(R.string.entitlement_reset));
                if (imsSettings != null) {
                    if (debugIMSLoggerCategory != null) {
                        imsSettings.removePreference(debugIMSLoggerCategory);
                    }
                    if (entitlementReset != null) {
                        imsSettings.removePreference(entitlementReset);
                    }
                }
            }
        }

        /**
         * Turning GCF on asks for confirmation; turning it off offers a list of sales codes. The
         * checkbox has already flipped, so each Cancel puts mIsGcfMode back and calls fillUi to
         * redraw the box.
         */
        private void updateGcfMode(boolean checked) {
            if (checked) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("set SalesCodes")
                        .setMessage("!!! DO NOT USE GCF MODE FOR FIELD TEST !!!")
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        MainActivity.mIsGcfMode = true;
                                        setGcfMode("GCF");
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        MainActivity.mIsGcfMode = false;
                                        fillUi();
                                    }
                                })
                        .create().show();
            } else {
                // Lists the csc folder under the system root and keeps only entry names of exactly
                // three characters, e.g. "ABC" is kept and "ABCD" dropped.
                File csc = new File(Environment.getRootDirectory().getAbsolutePath() + "/csc/");
                String[] tempList = csc.list();
                List<String> omcList = new ArrayList<>();
                if (tempList != null && tempList.length > 0) {
                    for (String tempFile : tempList ) {
                        if (!TextUtils.isEmpty(tempFile)) {
                            if (tempFile.length() == 3) {
                                omcList.add(tempFile);
                            }
                        }
                    }
                }
                // If nothing qualifies, for instance because the folder is missing, the current
                // sales code is the only choice.
                if (omcList.size() == 0) {
                    omcList.add(ImsSettingsUtility.getOmcCode());
                }
                final String[] folderList = omcList.toArray(new String[omcList.size()]);
                final String mcc = SemSystemProperties.get("gsm.sim.operator.numeric");
                // With sales code CPW and SIM operator 00101, GCF cannot be turned off; OK sets
                // the flag back to true and redraws the box.
                if ("CPW".equals(ImsSettingsUtility.getOmcCode())
                        && "00101".equals(mcc)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("set SalesCodes")
                            .setMessage("!!! CAN NOT DISABLE GCF MODE CPW 00101 SIM !!!")
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            MainActivity.mIsGcfMode = true;
                                            fillUi();
                                        }
                                    }).create().show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("set SalesCodes")
                            .setSingleChoiceItems(folderList, -1,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            MainActivity.mIsGcfMode = false;
                                            setGcfMode(folderList[whichButton]);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            MainActivity.mIsGcfMode = true;
                                            fillUi();
                                            dialog.dismiss();
                                        }
                                    })
                            .create().show();
                }
            }
        }

        /**
         * Writes the PCT property at once; off is stored as an empty string, which fillUi reads as
         * off.
         */
        private void updatePctMode(boolean checked) {
            if (checked)
                SemSystemProperties.set("persist.ims.pctmode", "1");
            else {
                SemSystemProperties.set("persist.ims.pctmode", "");
            }
        }

        /**
         * Writes "1" or "0" to the legacy SMS property at once.
         */
        private void updateSmsMode(boolean checked) {
            Log.d("ImsSettingsApp", "LegacySmsChecked = " + checked);
            if (checked)
                SemSystemProperties.set("persist.radio.ims.legacysmsip.enabled", "1");
            else {
                SemSystemProperties.set("persist.radio.ims.legacysmsip.enabled", "0");
            }
        }

        /**
         * Stores the current mIsGcfMode as GCF_CONFIG_ENABLE in the GCF table, so callers must set
         * the flag first.
         */
        private void setGcfMode(String code) {
            ContentValues values = new ContentValues();
            values.put("GCF_CONFIG_ENABLE", MainActivity.mIsGcfMode);
            MainActivity.mCR.update(ImsSettings.GcfConfigTable.CONTENT_URI, values, null, null);
        }
    }

    /**
     * The reset item (id 1) appears only in full mode, when mCode is null or "all".
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if ((mCode == null) || ("all".equals(mCode))) {
            MenuItem item = menu.add(0, 1, 0, "Reset to default");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    /**
     * Calls the superclass after opening the dialog, and returns its result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            openConfirmDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back sends the staged global settings in one provider update, but only if something was
     * changed, and then finishes. Other keys go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((this.mFragment != null) && (this.mFragment.mIsChanged)) {
                Log.i("ImsSettingsApp", "Update Global Settings");
                mCR.update(ImsSettings.GlobalTable.CONTENT_URI, this.mFragment.mUpdateValues,
                        null, null);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Scans the GCF table, taking column 0 as the key and column 1 as the value. Returns true only
     * if a GCF_CONFIG_ENABLE row parses as true, e.g. "TRUE" gives true but "1" gives false. A
     * null cursor or no matching row gives false.
     */
    public boolean getGcfModeFromDB() {
        boolean result = false;

        Cursor c = mCR.query(ImsSettings.GcfConfigTable.CONTENT_URI, null, null, null, null);
        if (c == null) {
            return false;
        }

        if (c.moveToFirst()) {
            do {
                if (c.getString(0).equals("GCF_CONFIG_ENABLE") && Boolean.parseBoolean(c.getString(1))) {
                    result = true;
                    break;
                }
            } while (c.moveToNext());
        }
        c.close();

        return result;
    }

    protected void setCode(String code) {
        mCode = code;
    }

    /**
     * Notice shown when the ISIM data is invalid; Close just dismisses it.
     */
    private void makeInvalidSimDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        dialog1.dismiss();
                    }
                });
        dialog.setMessage(R.string.not_valid_isim_information);
        dialog.show();
    }

    /**
     * Asks before a four-step reset of the current SIM slot. Each provider URI carries the slot as
     * a fragment, e.g. slot 1 gives #simslot1. The steps run in order and send empty value sets.
     */
    private void openConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle("[SIM " + ImsSettingsUtility.getCurrentPhoneId() + "] - Reset to default")
                .setMessage("Reset to default?\n\n-IMS Profiles"
                        + "\n-Global Settings\n-IMS Service Switch")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.i("ImsSettingsApp", "MENU_RESTORE - Step #1 : Restore IMS Profile");
                                MainActivity.mCR.update(
                                        Uri.parse("content://com.sec.ims.settings/profile/reset")
                                                .buildUpon().fragment("simslot" + ImsSettingsUtility.getCurrentPhoneId())
                                                .build(), new ContentValues(), null, null);

                                Log.i("ImsSettingsApp", "MENU_RESTORE - Step #2 : Restore Global settings");
                                MainActivity.mCR.update(
                                        Uri.parse("content://com.sec.ims.settings/global/reset")
                                                .buildUpon().fragment("simslot" + ImsSettingsUtility.getCurrentPhoneId())
                                                .build(), new ContentValues(), null, null);

                                Log.i("ImsSettingsApp", "MENU_RESTORE - Step #3 : Reset ImsServiceSwitchActivity");
                                MainActivity.mCR.update(
                                        Uri.parse("content://com.sec.ims.settings/imsswitchreset")
                                                .buildUpon().fragment("simslot" + ImsSettingsUtility.getCurrentPhoneId())
                                                .build(), new ContentValues(), null, null);

                                Log.i("ImsSettingsApp", "MENU_RESTORE - Step #4 : Reset DebugConfig");
                                // Clears the fake_pani debug value for the same slot by setting it
                                // to an empty string.
                                DebugConfiguration.setDebugConfig(MainActivity.this, ImsSettingsUtility.getCurrentPhoneId(),
                                        "fake_pani", "");

                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Checks the URL and sends it to the entitlement provider as a query on
     * .../config/entitlement_url, so a value v becomes ?entitlement_url=v. Returns true for any
     * URL that passes the check, even if mCR is null and nothing is sent.
     */
    private static boolean updateEntitlementUrl(String url) {
        Log.d("ImsSettingsApp", "updateEntitlementUrl: "+ url);

        if (!TextUtils.isEmpty(url) && isValidUrl(url)) {
            final String EntitlementUrlPath = "entitlement_url";
            final Uri ConfigUri = Uri.withAppendedPath(
                    Uri.withAppendedPath(ES_AUTHORITY_URI, "config"), EntitlementUrlPath);
            url = EntitlementUrlPath + "=" + url;
            Uri uri = Uri.parse(ConfigUri + "?" + url);

            if (null != mCR) {
                mCR.update(uri, new ContentValues(), null, null);
                Log.d("ImsSettingsApp", "updateEntitlementUrl: update done!");
            }
            return true;
        }
        Log.e("ImsSettingsApp", "updateEntitlementUrl: invalid url");
        return false;
    }

    /**
     * Matches the lowercased text against the platform's WEB_URL pattern; matches() requires the
     * whole string to match, not just a part of it.
     */
    private static boolean isValidUrl(String url) {
        Pattern p = Patterns.WEB_URL;
        Matcher m = p.matcher(url.toLowerCase());
        return m.matches();
    }
}
