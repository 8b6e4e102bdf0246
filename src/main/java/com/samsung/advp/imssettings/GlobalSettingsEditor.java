/*
 * Provides an editing screen for the global IMS settings row of the current SIM slot. The fragment
 * reads that row from the ImsSettings global table into mViewValues, fills the matching
 * preferences, and records each user change in mUpdateValues. The activity writes mUpdateValues
 * back to the slot-tagged URI, and sends autoconfig keys through AutoConfigHandler, when the
 * screen stops, on Back, Save, Reset or a slot switch, and refuses while the mnoname value is
 * empty. The intent's MIME type, kept in the static mCode, picks the preference XML and the export
 * menu entries, so the activity's onCreate must set it before the fragment's onCreate reads it.
 * Export items query another provider for a stored XML string and write it to external storage
 * after a runtime permission check.
 */
package com.samsung.advp.imssettings;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.samsung.android.feature.SemCscFeature;
import com.sec.ims.settings.ImsSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class GlobalSettingsEditor extends PreferenceActivity {
    public final static String LOG_TAG = GlobalSettingsEditor.class.getSimpleName();
    private GlobalSettingsEditorPreferenceFragment mFragment;
    /**
     * Static so the nested static fragment can read it. It holds the launching intent's type: null
     * or "all" means the full preference set, and any other value means a reduced carrier set.
     */
    private static String mCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the fragment is created below, because the fragment's onCreate reads
        // mCode to choose its preference resource.
        mCode = getIntent().getType();

        mFragment = new GlobalSettingsEditorPreferenceFragment();
        // mFragment is kept so the menu, key and stop handlers can read and clear its pending
        // edits.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
    }

    @Override
    protected void onStop() {
        Log.i(LOG_TAG, "onStop()");
        // Saving here keeps edits when the screen is left by any route. The boolean result is
        // ignored, so a failed validation only shows the dialog and the stop still proceeds.
        validateAndSave();
        super.onStop();
    }
    /**
     * Item ids start at Menu.FIRST and are distinct so that onOptionsItemSelected can switch on
     * them.
     */
    private static final int MENU_SIM_SLOT = Menu.FIRST;
    private static final int MENU_EDIT = Menu.FIRST + 1;
    private static final int MENU_SAVE = Menu.FIRST + 2;
    private static final int MENU_RESET = Menu.FIRST + 3;

    private static final int MENU_SAVE_CONFIG_XML_FILE = Menu.FIRST + 4;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The title names the slot whose row is being edited, and the handler retitles it after a
        // switch.
        MenuItem menuItem = menu.add(Menu.NONE, MENU_SIM_SLOT, Menu.NONE,
                "SIM SLOT " + ImsSettingsUtility.getCurrentPhoneId());
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItem.setEnabled(true);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // On single-SIM devices the slot item is added but hidden, so the slot cannot be changed
        // from this menu.
        final boolean multiSim = ImsSettingsUtility.isMultiSim(getApplicationContext());
        if (!multiSim) {
            menuItem.setVisible(false);
        }

        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, "Allow Editing null Values");
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "Save").
                setIcon(android.R.drawable.ic_menu_save).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_RESET, Menu.NONE, "Reset Config").
                setIcon(android.R.drawable.ic_menu_set_as).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        String omcCode = ImsSettingsUtility.getOmcCode();
        Log.d(LOG_TAG, "getOmcCode: " + omcCode);

        // The export entry appears only for some OMC codes. For the first code, the reduced view
        // (mCode set and not "all") also needs the CSC editable-setting flag, while the full view
        // always gets the entry. The label names the XML that checkPermissionBeforeSaving will
        // export, and that method repeats the same code tests.
        if ("ATT".equals(omcCode)) {
            if (mCode != null && !"all".equals(mCode)) {
                SemCscFeature cscFeature = SemCscFeature.getInstance();
                if (cscFeature.getBoolean("CscFeature_IMS_EnableEditableSetting")) {
                    menu.add(Menu.NONE, MENU_SAVE_CONFIG_XML_FILE, Menu.NONE, "Save Autoconfig XML");
                }
            } else {
                menu.add(Menu.NONE, MENU_SAVE_CONFIG_XML_FILE, Menu.NONE, "Save Autoconfig XML");
            }
        } else if ("TMB".equals(omcCode) || "TMK".equals(omcCode) || "DSH".equals(omcCode)) {
            menu.add(Menu.NONE, MENU_SAVE_CONFIG_XML_FILE, Menu.NONE, "Save Device Config XML");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SIM_SLOT:
                // Pending edits belong to the current slot, so they are saved there first. An
                // invalid edit keeps the screen on this slot behind its dialog.
                if (!validateAndSave()) {
                    break;
                }
                // The title takes the id returned by getNextPhoneId. Calling the fragment's
                // onResume then runs fillUi, which re-queries the row for whatever slot
                // getCurrentPhoneId reports.
                item.setTitle("SIM SLOT " +
                        ImsSettingsUtility.getNextPhoneId(getApplicationContext()));
                mFragment.onResume();
                break;

            case MENU_EDIT:
                Log.i(LOG_TAG, "ALLOW_EDIT");
                // Enables every leaf under the global_settings group, including leaves left
                // disabled by the XML and lists that fillUi disabled because their stored value
                // was not among the entries.
                mFragment.enableAllPreferences((PreferenceGroup) mFragment.findPreference(R.string.global_settings));
                break;

            case MENU_SAVE:
                // The screen closes only when the save passed validation; otherwise the dialog
                // stays up.
                if (validateAndSave()) {
                    finish();
                }
                break;
            case MENU_RESET:
                // Pending edits are written and cleared before the reset, so a later save cannot
                // reapply them over the reset values.
                validateAndSave();
                getContentResolver().update(
                        Uri.parse("content://com.sec.ims.settings/config/reset"), new ContentValues(), null, null);
                break;
            case MENU_SAVE_CONFIG_XML_FILE:
                Log.d(LOG_TAG, "MENU_SAVE_CONFIG_XML_FILE");
                checkPermissionBeforeSaving();
                break;
            default:
                break;
        }
        // Every id, handled or not, also reaches the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code that ties the permission result back to this export.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SDCARD = 6;
    private void checkPermissionBeforeSaving() {
        // Without storage permission the export is deferred: onRequestPermissionsResult runs the
        // same OMC dispatch once the user answers.
        if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]
                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_SDCARD);
        } else {
            // OMC codes outside the two tested groups do nothing here, and the menu offers the
            // item only for those groups.
            String omcCode = ImsSettingsUtility.getOmcCode();
            if ("ATT".equals(omcCode)) {
                saveAutoconfigXMLFile();
            } else if ("TMB".equals(omcCode) || "TMK".equals(omcCode) || "DSH".equals(omcCode)) {
                saveDeviceConfigXMLFile();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SDCARD:
                // An empty result array, as on a cancelled request, counts as a denial and shows
                // the toast.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String omcCode = ImsSettingsUtility.getOmcCode();
                    if ("ATT".equals(omcCode)) {
                        saveAutoconfigXMLFile();
                    } else if ("TMB".equals(omcCode) || "TMK".equals(omcCode) || "DSH".equals(omcCode)) {
                        saveDeviceConfigXMLFile();
                    }
                } else {
                    Toast.makeText(getWindow().getContext(), "No permission to save", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the first column of the first row from the autoconfiguration provider's
     * raw_config_xml_file path and exports it as autoconfig.xml. A null cursor, an empty cursor or
     * a query exception each leave results null and end in the "not received" toast.
     */
    private void saveAutoconfigXMLFile() {
        Log.d(LOG_TAG, "saveAutoconfigXMLFile()");
        Cursor cursor = null;
        String results = null;
        Uri autoConfigProviderUri = Uri.parse("content://com.samsung.rcs.autoconfigurationprovider/");
        Uri autoconfigUri = Uri.withAppendedPath(autoConfigProviderUri, "info/raw_config_xml_file");
        try {
            cursor = getWindow().getContext().getContentResolver().query(autoconfigUri, null, null, null, null);
            if ( cursor != null ) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    results = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A string that looks like a JSON object or array is treated as a locally held config
        // rather than a received XML, and it is not exported.
        if (results != null && !isLocalJSONConfig(results)) {
            String fileName = "autoconfig.xml";
            if (saveToFile(results, fileName)) {
                Toast.makeText(getWindow().getContext(), "Saved the received Autoconfiguration XML file to SDCARD", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getWindow().getContext(), "Failed to save the Autoconfiguration XML file to SDCARD", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getWindow().getContext(), "No Autoconfiguration XML file has been received", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Follows the same flow as saveAutoconfigXMLFile, but it reads the device_config column from
     * the nsds provider and writes device_config.xml.
     */
    private void saveDeviceConfigXMLFile() {
        Log.d(LOG_TAG, "saveDeviceConfigXMLFile()");
        Cursor cursor = null;
        String results = null;
        Uri nsdsUri = Uri.parse("content://com.samsung.nsds.provider");
        Uri deviceCfgUri = Uri.withAppendedPath(nsdsUri, "device_config");
        try {
            final String[] columns = {"device_config"};
            cursor = getWindow().getContext().getContentResolver().query(deviceCfgUri, columns, null, null, null);
            if ( cursor != null ) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    results = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (results != null && !isLocalJSONConfig(results)) {
            String fileName = "device_config.xml";
            if (saveToFile(results, fileName)) {
                Toast.makeText(getWindow().getContext(), "Saved the received Device Configuration XML file to SDCARD", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getWindow().getContext(), "Failed to save the Device Configuration XML file to SDCARD", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getWindow().getContext(), "No Device Configuration XML file has been received", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the first and last characters of the trimmed text are checked, with no parsing: " [1,2]
     * " gives true and "<config/>" gives false. Callers pass non-null input only.
     */
    private boolean isLocalJSONConfig(String input) {
        String json = input.trim();
        boolean isConfig = (json.startsWith("{") && json.endsWith("}")) || (json.startsWith("[") && json.endsWith("]"));
        Log.d(LOG_TAG, "isLocalJSONConfig: " + isConfig);
        return isConfig;
    }

    /** Returns whether the file was written. */
    protected boolean saveToFile(String input, String fileName) {
        if (input == null)
            return false;

        FileOutputStream fos = null;
        try {
            // The file goes in the root of primary external storage, and FileOutputStream opens it
            // in truncate mode, so each export replaces the previous file of the same name.
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] result = input.getBytes();
            try {
                fos = new FileOutputStream(file);
                fos.write(result);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } catch (IOException e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException err) {
                    Log.w(LOG_TAG, "close fail!!!");
                }
            }
            e.printStackTrace();
            return false;
        }
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves instead of leaving directly. It finishes only when validateAndSave succeeds,
        // and the key is always consumed, so an invalid edit keeps the screen open behind the
        // dialog.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (validateAndSave()) {
                    finish();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns false, after showing the dialog, only when mnoname in the view copy is empty.
     * Otherwise it writes any pending edits and returns true. Because onPreferenceChange stores a
     * cleared name as null in mViewValues, clearing the name field blocks the save.
     */
    private boolean validateAndSave() {
        String mnoName = mFragment.mViewValues.getAsString("mnoname");
        if (TextUtils.isEmpty(mnoName) || mnoName.equals("")) {
            showDialog("The Name field cannot be empty.");
            return false;
        }

        if (!mFragment.mIsChanged) {
            return true;
        }

        // Keys that AutoConfigHandler recognises are also inserted at their own URI, one insert
        // per key. They stay in mUpdateValues, so the global table update below writes them too.
        for (Map.Entry<String, Object> data : mFragment.mUpdateValues.valueSet()) {
            //AutoconfigParameters
            Log.d(LOG_TAG, "===== update autoconfiguration  =====");
            if (AutoConfigHandler.isAutoConfig(data.getKey())) {
                Uri uri = AutoConfigHandler.getUriPath(data.getKey());
                ContentValues values = AutoConfigHandler.generateContentValues(data.getKey(),data.getValue());
                getContentResolver().insert(uri, values);
            }
        }

        Log.i(LOG_TAG, "===== update global settings =====");
        Uri uri = ImsSettings.GlobalTable.CONTENT_URI;
        final int phoneId = ImsSettingsUtility.getCurrentPhoneId();
        // The URI fragment selects the SIM slot in the same way getSettings reads it, so slot 1
        // gives "#simslot1" and edits land on the slot being shown.
        uri = uri.buildUpon().fragment("simslot" + phoneId).build();

        // Selection and arguments are null, so the slot URI alone picks the target. Keys cleared
        // in text fields are sent as null values.
        getContentResolver().update(uri, mFragment.mUpdateValues, null, null);
        // Saved edits are not written again by a later save, which could undo a reset.
        mFragment.mUpdateValues.clear();
        mFragment.mIsChanged = false;
        return true;
    }

    /**
     * Its buttons call back into doPositiveClick or doNegativeClick on this activity through
     * getActivity().
     */
    void showDialog(String title) {
        DialogFragment newFragment = NotValidDialogFragment.newInstance(title);
        newFragment.show(getFragmentManager(), "NotValidAlert");
    }

    /**
     * OK only dismisses the dialog, leaving the invalid value on screen for the user to correct.
     */
    public void doPositiveClick() {
        Log.i(LOG_TAG, "Positive click!");
    }

    /**
     * EXIT finishes the activity and leaves the edits that failed validation unsaved.
     */
    public void doNegativeClick() {
        Log.i(LOG_TAG, "Negative click!");
        finish();
    }

    public static class NotValidDialogFragment extends DialogFragment {

        /**
         * The title travels in the arguments bundle rather than a field, so it survives when the
         * system recreates the fragment.
         */
        public static NotValidDialogFragment newInstance(String title) {
            NotValidDialogFragment frag = new NotValidDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((GlobalSettingsEditor)getActivity()).doPositiveClick();
                        }
                    })
                    .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((GlobalSettingsEditor)getActivity()).doNegativeClick();
                        }
                    }).create();
        }
    }

    /**
     * Keeps two copies of the values. mViewValues mirrors the stored row plus edits for display
     * and validation, while mUpdateValues collects only changed keys, in the form written to the
     * provider.
     */
    public static class GlobalSettingsEditorPreferenceFragment extends SummaryPreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        private ContentValues mViewValues;
        private ContentValues mUpdateValues;
        /**
         * Set by any tracked change and cleared after a save or a reset, so validateAndSave skips
         * the write when nothing changed.
         */
        private boolean mIsChanged = false;
        /**
         * True when mCode selects a reduced carrier set. The editable category is then removed
         * unless the CSC flag allows it.
         */
        private boolean mIsLimited = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Log.d(LOG_TAG, "mcode : " + mCode);

            // The OMC code, then the region checks, pick one carrier resource, with the generic
            // carrier resource as the fallback.
            if (mCode != null && !"all".equals(mCode)) {
                mIsLimited = true;
                String omcCode = ImsSettingsUtility.getOmcCode();
                if ("ATT".equals(omcCode)) {
                    addPreferencesFromResource(R.xml.global_settings_att_preference);
                } else if ("TMB".equals(omcCode) || "TMK".equals(omcCode) || "XAR".equals(omcCode) || "DSH".equals(omcCode)) {
                    addPreferencesFromResource(R.xml.global_settings_tmb_preference);
                } else if ("SPR".equals(omcCode) || "BST".equals(omcCode) || "VMU".equals(omcCode)
                            || "XAS".equals(omcCode) || "USC".equals(omcCode) || "TCE".equals(omcCode)) {
                    addPreferencesFromResource(R.xml.global_settings_spt_preference);
                } else if (ImsSettingsUtility.isKor()) {
                    addPreferencesFromResource(R.xml.global_settings_kor_preference);
                } else if (ImsSettingsUtility.isChn()) {
                    addPreferencesFromResource(R.xml.global_settings_chn_preference);
                } else {
                    addPreferencesFromResource(R.xml.global_settings_carrier_preference);
                }
            } else {
                addPreferencesFromResource(R.xml.global_settings_preference);
            }

            ImsSettingsUtility.getCscFeatureState();

            if (mIsLimited) {
                SemCscFeature cscFeature = SemCscFeature.getInstance();
                if (!cscFeature.getBoolean("CscFeature_IMS_EnableEditableSetting")) {
                    PreferenceScreen screen = getPreferenceScreen();
                    // Both the screen and the category are checked because the chosen resource may
                    // not contain the editable category.
                    Preference pref = findPreference(R.string.editable_category);
                    if (screen != null && pref != null) {
                        screen.removePreference(pref);
                    }
                }
            }

            mUpdateValues = new ContentValues();
            // This first read only feeds the title and summaries; onResume reloads mViewValues
            // through fillUi right afterwards.
            mViewValues = getSettings(getActivity());
            if (mViewValues != null && mViewValues.size() > 0) {
                String mnoName = mViewValues.getAsString("mnoname");
                ActionBar actionBar = getActivity().getActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(mnoName);
                }
            }
            PreferenceScreen screen = getPreferenceScreen();
            if (screen != null) {
                updateSummary(screen);
            }

        }

        /**
         * Recurses into nested groups and enables only leaves; the groups' own enabled states are
         * left unchanged.
         */
        void enableAllPreferences(PreferenceGroup preferenceGroup) {
            int count = preferenceGroup.getPreferenceCount();

            for (int index = 0; index < count; ++index) {
                Preference preference = preferenceGroup.getPreference(index);

                if (preference instanceof PreferenceGroup) {
                    enableAllPreferences((PreferenceGroup) preference);
                } else {
                    preference.setEnabled(true);
                }
            }

        }

        /**
         * Returns an empty set, never null, when the provider gives no cursor or no rows.
         * Otherwise only the first row is copied, keyed by column name.
         */
        private ContentValues getSettings(final Context context) {
            Uri uri = ImsSettings.GlobalTable.CONTENT_URI;
            final ContentValues contentValues = new ContentValues();

            final int phoneId = ImsSettingsUtility.getCurrentPhoneId();
            uri = uri.buildUpon().fragment("simslot" + phoneId).build();
            Log.d(LOG_TAG, "getSettings: Get all GlobalSettings from slot [" + phoneId + "]");

            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return contentValues;  // empty
            }

            if (cursor.getCount() == 0) {
                Log.d(LOG_TAG, "getSettings: not found");
                cursor.close();
                return contentValues; // empty
            }

            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
            }

            cursor.close();
            return contentValues;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Reloading on every resume also serves the slot switch, which calls onResume
            // directly.
            fillUi();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference pref) {
            if (pref != null) {
                final String key = pref.getKey();
                // The key is compared with the string resource, so the reset preference needs
                // exactly that key in its XML.
                if (getText(R.string.reset_config_db).equals(key)) {
                    getActivity().getContentResolver().update(
                            Uri.parse("content://com.sec.ims.settings/config/reset"), new ContentValues(), null, null);
                    // Pending edits are dropped, so leaving the screen does not undo the reset.
                    mUpdateValues.clear();
                    mIsChanged = false;
                }
            }
            return super.onPreferenceTreeClick(screen, pref);
        }
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            super.onPreferenceChange(preference, newValue);
            // A change to a key starting with "ttt_" reaches only the superclass: it neither marks
            // the screen changed nor gets saved.
            if (preference.hasKey() && preference.getKey() != null && preference.getKey().startsWith("ttt_")) {
                return true;
            }

            mIsChanged = true;
            // Booleans are stored as 1 or 0 for the provider but kept as Boolean for display. An
            // empty string becomes null in both copies. Other value types, such as the Set from a
            // multi-select list, are not recorded, although mIsChanged is still set.
            if (newValue instanceof Boolean) {
                mUpdateValues.put(preference.getKey(), (Boolean) newValue ? 1 : 0);
                mViewValues.put(preference.getKey(), (Boolean) newValue);
            } else if (newValue instanceof String) {
                if (((String)newValue).isEmpty()){
                    mUpdateValues.putNull(preference.getKey());
                    mViewValues.putNull(preference.getKey());
                } else {
                    mUpdateValues.put(preference.getKey(), (String) newValue);
                    mViewValues.put(preference.getKey(), (String) newValue);
                }
            }
            return true;
        }

        private void fillUi() {
            Log.d(LOG_TAG, "fillUi: re-load GlobalSettings...");

            final ContentValues contentValues = getSettings(getActivity());
            // Fresh provider values replace the view copy, so unsaved edits drop out of
            // mViewValues while mUpdateValues keeps them for the next save.
            mViewValues = contentValues;

            if (contentValues == null || contentValues.size() == 0) {
                Log.e(LOG_TAG, "fillUi: GlobalSettings is null or empty!");
                return;
            } else {
                final String mnoname = mViewValues.getAsString("mnoname");

                final ActionBar actionBar = getActivity().getActionBar();
                if (actionBar != null && !TextUtils.isEmpty(mnoname)) {
                    actionBar.setTitle(mnoname);
                }
            }

            // Only columns that have a preference with the same key are shown. A null value leaves
            // that preference's content and enabled flag unchanged.
            for (String key : contentValues.keySet()) {
                final Preference preference = findPreference(key);

                if (preference == null) {
                    Log.e(LOG_TAG, "key = [" + key + "] is not exist.");
                    continue;
                }

                final String value = contentValues.getAsString(key);
                if (value == null) {
                    Log.e(LOG_TAG, "key = [" + key + "] value is null.");
                    continue;
                }

                preference.setEnabled(true);

                if (preference instanceof EditTextPreference) {
                    EditTextPreference editTextPref = (EditTextPreference) preference;
                    editTextPref.setText(value);
                    editTextPref.setSummary(editTextPref.getText());
                } else if (preference instanceof CheckBoxPreference) {
                    CheckBoxPreference checkboxPref = (CheckBoxPreference) preference;
                    boolean isChecked = true;
                    // Any stored value other than "false" or "0" checks the box, so "1", "true"
                    // and "yes" all check it.
                    if ("false".equals(value) || "0".equals(value)) {
                        isChecked = false;
                    }
                    checkboxPref.setChecked(isChecked);
                } else if (preference instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) preference;
                    // A value outside the list's entries is still set and shown as the summary,
                    // but the list is disabled so it cannot be replaced by picking an entry.
                    if (listPref.findIndexOfValue(value) == -1) {
                        Log.e(LOG_TAG, "value[" + value + "] is not found");
                        listPref.setEnabled(false);
                    }
                    listPref.setValue(value);
                    listPref.setSummary(listPref.getValue());
                }
            }
        }
    }
}
