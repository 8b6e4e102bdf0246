/*
 * Shows a preference screen of debug flags read from one row of the content provider's
 * userdebugflag path, and writes edited values back to it. The fragment loads the row into a
 * ContentValues when created, copies it onto matching preferences on each resume, and records each
 * user edit into that same ContentValues while setting a changed flag. The activity reads that
 * flag and map when Save or Back is pressed, sends one update if anything changed, then closes. A
 * second menu item broadcasts a low-storage intent.
 */
package com.samsung.advp.imssettings;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Set;

public class CMStoreSettings extends PreferenceActivity {
    static final public String LOG_TAG = CMStoreSettings.class.getSimpleName();

    /**
     * Both the read and the write append userdebugflag to this base, so they address the same
     * provider path.
     */
    static final public Uri AUTHORITY_URI = Uri.parse("content://com.samsung.rcs.cmstore");

    private CMStorePreferenceFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity keeps this reference because validateAndSave reads the fragment's private
        // fields directly, which a nested class allows.
        mFragment = new CMStorePreferenceFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Ids 1 and 2 are the values matched in onOptionsItemSelected.
        menu.add(0, 1, 0, "Save").setIcon(android.R.drawable.ic_menu_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 0, "Full").setIcon(android.R.drawable.ic_popup_disk_full)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // validateAndSave returns true on every path, so Save always closes the screen and
                // consumes the event.
                if (validateAndSave()) {
                    finish();
                }
                return true;
            case 2:
                // After broadcasting, this case falls through to the superclass handler.
                makeStorageLow();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is intercepted so the save happens first; returning true keeps the default
                // back handling from also running.
                if (validateAndSave()) {
                    finish();
                }
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean validateAndSave() {
        // Nothing is written when no recorded edit happened, including when only keys starting
        // with ttt_ were edited.
        if (!mFragment.mIsChanged) {
            return true;
        }

        // mViewValues is null when the provider returned no row, and then no update is sent. The
        // update has no selection, so it applies to whatever rows the provider matches for this
        // path.
        if (mFragment.mViewValues != null) {
            getContentResolver().update(Uri.withAppendedPath(AUTHORITY_URI, "userdebugflag"),
                    mFragment.mViewValues, null, null);
        }
        return true;
    }

    private void makeStorageLow() {
        sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        Toast.makeText(this, "DEVICE STORAGE LOW", Toast.LENGTH_SHORT).show();
    }

    public static class CMStorePreferenceFragment extends SummaryPreferenceFragment implements
            Preference.OnPreferenceChangeListener {

        /**
         * Current values keyed by column name, shared by getSettings, fillUi, onPreferenceChange
         * and the activity's save; null when no row was read.
         */
        private ContentValues mViewValues;

        private boolean mIsChanged = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.cmstore_settings_preference);
            // The row is read only once here; later resumes repaint from this in-memory copy, so
            // unsaved edits survive a pause.
            mViewValues = getSettings(getActivity());
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.cmstore_settings);
            }
            PreferenceScreen prefScreen = getPreferenceScreen();
            if (prefScreen != null) {
                updateSummary(prefScreen);
            }
        }

        /**
         * Returns null when there is no cursor, the query returns zero rows, or moving to the
         * first row fails. Otherwise only the first row is copied, with each column name as a key.
         * The cursor is closed on every path where one exists.
         */
        private ContentValues getSettings(Context context) {
            ContentValues cvalues = new ContentValues();

            Log.d(LOG_TAG, "getSettings: cmstore");

            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(AUTHORITY_URI, "userdebugflag"), null, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                Log.d(LOG_TAG, "getSettings: not found");
                cursor.close();
                return null;
            }

            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, cvalues);
            } else {
                cursor.close();
                return null;
            }
            cursor.close();
            return cvalues;
        }

        @Override
        public void onResume() {
            super.onResume();
            fillUi();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            super.onPreferenceChange(preference, newValue);
            Log.d(LOG_TAG, "onPreferenceChange: new value=" + newValue);

            // Keys starting with ttt_ are accepted but neither stored nor counted as a change, so
            // they never reach the provider.
            if (preference.hasKey() && (preference.getKey() != null)
                    && (preference.getKey().startsWith("ttt_"))) {
                return true;
            }

            mIsChanged = true;

            // Booleans are stored as booleans and an empty string becomes a null for that column.
            // Other strings are stored unchanged. Values of any other type set the flag but record
            // nothing.
            if (newValue instanceof Boolean) {
                if (mViewValues != null) {
                    mViewValues.put(preference.getKey(), ((Boolean) newValue).booleanValue());
                }
            } else if (newValue instanceof String) {
                String value = (String) newValue;
                if (value.isEmpty()) {
                    if (mViewValues != null) {
                        mViewValues.putNull(preference.getKey());
                    }
                } else {
                    if (mViewValues != null) {
                        mViewValues.put(preference.getKey(), value);
                    }
                }
            }

            return true;
        }

        private void fillUi() {
            if (mViewValues == null) {
                return;
            }

            // Each stored column is matched to the preference with the same key. Columns with no
            // such preference are logged and skipped, and a null value leaves the preference as
            // inflated.
            Set<String> allkeys = mViewValues.keySet();
            String value = null;

            Iterator<String> iter = allkeys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                Preference pref = findPreference(key);
                if (pref == null) {
                    Log.e(LOG_TAG, "key = [" + key + "] is not exist.");
                    continue;
                }
                value = mViewValues.getAsString(key);
                if (value == null) {
                    continue;
                }

                pref.setEnabled(true);

                if (pref instanceof EditTextPreference) {
                    EditTextPreference editPref = (EditTextPreference) pref;
                    editPref.setText(value);
                    editPref.setSummary(editPref.getText());
                } else if (pref instanceof CheckBoxPreference) {
                    CheckBoxPreference checkPref = (CheckBoxPreference) pref;
                    // Anything other than false or 0 counts as checked. For example, a stored
                    // Boolean true reads back as "true" and is checked, while an integer 0 reads
                    // back as "0" and is unchecked.
                    checkPref.setChecked(!("false".equals(value) || "0".equals(value)));
                } else if (pref instanceof SwitchPreference) {
                    SwitchPreference switchPref = (SwitchPreference) pref;
                    switchPref.setChecked(!("false".equals(value) || "0".equals(value)));
                } else if (pref instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) pref;
                    // findIndexOfValue returns -1 when the value matches none of the list's entry
                    // values.
                    if (listPref.findIndexOfValue(value) == -1) {
                        Log.e(LOG_TAG, "value[" + value + "] is not found");
                        return;
                    }
                    listPref.setValue(value);
                    listPref.setSummary(listPref.getValue());
                }
            }
        }
    }
}
