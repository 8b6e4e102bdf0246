/*
 * Shows the DM configuration rows of the current SIM slot as a preference list and writes edited
 * values back to the same content provider. The activity owns one fragment. On each resume it
 * gives the fragment a fresh ImsManager for the current phone id, connects it, shows or attaches
 * the fragment, and registers a change observer. onPause undoes these steps and hides the fragment
 * rather than removing it. The fragment rebuilds its whole screen in fillUi on its own resume,
 * when the IMS service connects while it is visible, and after the SIM slot menu item switches
 * slots. Edits go through onPreferenceChange, which updates the provider and, for the test-mode
 * key, toggles VoLTE and RCS through the shared ImsManager.
 */
package com.samsung.advp.imssettings;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.sec.ims.ImsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DmConfigEditor extends PreferenceActivity {
    private final static String LOG_TAG = DmConfigEditor.class.getSimpleName();

    private static final Uri CONFIG_PROVIDER_URI = Uri.parse("content://com.samsung.rcs.dmconfigurationprovider/");
    /**
     * Created once in onCreate and reused across pause and resume, so its ImsManager field is
     * replaced on every resume and every slot switch.
     */
    private DmConfigEditorFragment mFragment;

    private ImsManager.ConnectionListener imsConnectionListener = new ImsManager.ConnectionListener() {
        @Override
        public void onConnected() {
            Log.d(LOG_TAG, "Connected.");
            // The connection can complete while the activity is paused and the fragment hidden.
            // This check skips the rebuild then and leaves it to the next resume.
            if (mFragment.isAdded() && !mFragment.isHidden()) {
                mFragment.fillUi();
            }
        }

        @Override
        public void onDisconnected() {
            Log.d(LOG_TAG, "Disconnected.");
        }
    };

    /**
     * Only logs changed paths and never refreshes the screen. Its Handler is bound to the thread
     * that constructs the activity.
     */
    private ContentObserver mDbObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.d(LOG_TAG, "Updated : " + uri.getPath());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = new DmConfigEditorFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new manager is made on each resume because onPause disconnected the previous one.
        // fillUi runs again once onConnected fires.
        mFragment.mImsManager = new ImsManager(this, imsConnectionListener, ImsSettingsUtility.getCurrentPhoneId());
        mFragment.mImsManager.connectService();

        // After a pause the fragment is still attached but hidden, so it is shown again. On the
        // first resume it is not yet added, so it is placed into the content view.
        if (mFragment.isAdded() && mFragment.isHidden()) {
            getFragmentManager().beginTransaction().show(mFragment).commit();
        } else {
            getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
        }
        // Passing true also delivers changes to URIs below the provider root, such as the omadm
        // rows.
        getContentResolver().registerContentObserver(CONFIG_PROVIDER_URI, true, mDbObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFragment.mImsManager != null) {
            mFragment.mImsManager.disconnectService();
        }
        getContentResolver().unregisterContentObserver(mDbObserver);
        if (mFragment.isAdded()) {
            getFragmentManager().beginTransaction().hide(mFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is what onOptionsItemSelected switches on, and the title carries the current
        // phone id, e.g. "SIM SLOT 0".
        MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, "SIM SLOT " + ImsSettingsUtility.getCurrentPhoneId());
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItem.setEnabled(true);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // With a single SIM there is no other slot to switch to, so the item is hidden.
        if (!ImsSettingsUtility.isMultiSim(getApplicationContext())) {
            menuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case 1:
                // Order matters: pick the next slot, retitle the item, swap the manager for that
                // slot, then rerun the fragment's onResume so that fillUi queries the new slot.
                int nextPhoneId = ImsSettingsUtility.getNextPhoneId(getApplicationContext());
                item.setTitle("SIM SLOT " + nextPhoneId);
                mFragment.mImsManager = ImsSettingsUtility.switchImsManager(this, mFragment.mImsManager, imsConnectionListener, nextPhoneId);
                mFragment.onResume();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class DmConfigEditorFragment extends SummaryPreferenceFragment {

        /**
         * Set by the activity, not by the fragment, and used here only for the test-mode toggle in
         * onPreferenceChange.
         */
        private ImsManager mImsManager;

        /**
         * Keys the nvlist provider reports for the current slot. getNvList refills it on each
         * fillUi and leaves it unchanged when the query returns no row.
         */
        private ArrayList<String> mNvList = new ArrayList<String>();
        /**
         * Keys that are always listed, whatever the "Show All Values" switch says. A key must
         * match exactly, including the "omadm/./" prefix.
         */
        private final static List<String> mEditableList = new ArrayList<>();

        static{
            mEditableList.add("omadm/./3GPP_IMS/IMS_TEST_MODE");
            mEditableList.add("omadm/./3GPP_IMS/VOLTE_ENABLED");
            mEditableList.add("omadm/./3GPP_IMS/LVC_ENABLED");
            mEditableList.add("omadm/./3GPP_IMS/CAP_POLL_INTERVAL");
            mEditableList.add("omadm/./3GPP_IMS/EAB_SETTING");
            mEditableList.add("omadm/./3GPP_IMS/VCE_CONFIG");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.dm_config_preference);

            // Copies the screen title from dm_config_preference into the action bar. An empty or
            // missing title leaves the bar untouched.
            CharSequence title = getPreferenceScreen().getTitle();
            if (title != null && title.length() > 0) {
                final ActionBar actionBar = getActivity().getActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            fillUi();
        }

        /**
         * Clears the screen and rebuilds it from scratch. It is synchronized on the fragment so
         * that rebuilds started from onConnected and from onResume never run at the same time.
         */
        private synchronized void fillUi() {
            PreferenceScreen screen = (PreferenceScreen)findPreference(getResources().getString(R.string.dm_config));
            screen.removeAll();
            getNvList();

            String omcCode = ImsSettingsUtility.getOmcCode();
            // Only these ten OMC codes get the extra DM client entry. Any other code, including
            // null, skips it.
            boolean isDmClient = "KOO".equals(omcCode) || "SKT".equals(omcCode) || "SKC".equals(omcCode) || "SKO".equals(omcCode) ||
                    "KTT".equals(omcCode) || "KTC".equals(omcCode) || "KTO".equals(omcCode) ||
                    "LGT".equals(omcCode) || "LUC".equals(omcCode) || "LUO".equals(omcCode);

            SwitchPreference showAllSwitch = new SwitchPreference(this.getActivity());
            showAllSwitch.setKey("DM_SWITCH_SHOW_ALL");
            // Persistent under its key, so once added to the screen it carries the stored on/off
            // state. That state decides below whether keys that are not editable are listed.
            showAllSwitch.setPersistent(true);
            showAllSwitch.setDefaultValue(false);
            showAllSwitch.setTitle("Show All Values");
            // A change to this switch is handled in onPreferenceChange by restarting the activity.
            showAllSwitch.setOnPreferenceChangeListener(this);
            showAllSwitch.setSwitchTextOn("ON");
            showAllSwitch.setSwitchTextOff("OFF");
            screen.addPreference(showAllSwitch);

            if (isDmClient) {
                Preference dmClient = new Preference(this.getActivity());
                dmClient.setKey("DM_SWITCH_SHOW_ALL");
                dmClient.setTitle("DM Client Settings");
                dmClient.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Clicking sends a broadcast limited to one package and changes no
                        // preference here.
                        Intent intent = new Intent("com.samsung.ims.dm.IMS_DM_ADMIN_SETTING");
                        intent.setPackage("com.ims.dm");
                        getActivity().sendBroadcast(intent);
                        return true;
                    }
                });
                screen.addPreference(dmClient);
            }
            Uri uri = Uri.parse(CONFIG_PROVIDER_URI+"omadm/*");
            int slot = ImsSettingsUtility.getCurrentPhoneId();
            uri = uri.buildUpon().fragment("simslot"+slot).build();


            ImsSettingsUtility.setMnoNameTitleBar(getActivity());
            Log.d(LOG_TAG, "fillUi: " + "Get all DM Configurations from slot [" + slot + "]");
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Column 0 holds the full key and column 1 its value.
                        String key = cursor.getString(0);
                        // The title is the last path segment, so "omadm/./3GPP_IMS/VOLTE_ENABLED"
                        // gives "VOLTE_ENABLED". A key without "/" is its own title.
                        String title = key.split("/")[key.split("/").length -1];
                        String value = cursor.getString(1);
                        EditTextPreference item = new EditTextPreference(getActivity());
                        // Not persistent, so an edit reaches storage only through the provider
                        // update in onPreferenceChange.
                        item.setPersistent(false);
                        item.setDialogTitle(title);
                        item.setText(value);
                        item.setTitle(title);
                        item.setKey(key);
                        item.setSummary(value);
                        item.setOnPreferenceChangeListener(this);
                        // Keys in either list are always listed. Others appear only while the
                        // switch is on, so with it off the screen may hold just the switch and the
                        // DM entry.
                        if(mEditableList.contains(key) || mNvList.contains(key)) {
                            item.setEnabled(true);
                            screen.addPreference(item);
                        } else {
                            if(showAllSwitch.isChecked()) {
                                screen.addPreference(item);
                            }
                        }
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Flipping the switch finishes and relaunches the activity so that fillUi runs again
            // with the new state. Returning true lets the switch store that state.
            if(preference.getKey().equals("DM_SWITCH_SHOW_ALL")) {
                getActivity().finish();
                startActivity(new Intent(getActivity(), DmConfigEditor.class));
                return true;
            }
            ContentValues updateValue = new ContentValues();
            String key = preference.getKey();
            String value = (String)newValue;
            // The column name is the full key, e.g. "omadm/./3GPP_IMS/VOLTE_ENABLED" mapped to the
            // new text.
            updateValue.put(key, value);

            Uri uri = CONFIG_PROVIDER_URI;
            int slot = ImsSettingsUtility.getCurrentPhoneId();
            uri = uri.buildUpon().fragment("simslot"+slot).build();
            this.getActivity().getContentResolver().update(uri, updateValue, null, null);
            ((EditTextPreference)preference).setText(value);
            preference.setSummary(value);
            switch(preference.getKey()) {
                case "omadm/./3GPP_IMS/IMS_TEST_MODE" :
                    // Test mode "1" turns VoLTE and RCS off. Any other value, such as "0", turns
                    // both on.
                    boolean bVolteConfigEditable = !newValue.equals("1");
                    mImsManager.enableVoLte(bVolteConfigEditable);
                    mImsManager.enableRcs(bVolteConfigEditable);
            }
            return true;
        }

        /**
         * Reads only the first row of the IMS settings nvlist for the current slot. Its column 0
         * is a bracketed list like "[a, b]".
         */
        private void getNvList() {
            int slot = ImsSettingsUtility.getCurrentPhoneId();
            Uri uri = Uri.parse("content://com.sec.ims.settings/nvlist");

            uri = uri.buildUpon().fragment("simslot"+slot).build();

            Cursor cursor = this.getContext().getContentResolver().query(uri, null, null, null, null);

            if (cursor != null) {
                if(cursor.moveToFirst()) {
                    // "[omadm/./A, omadm/./B]" becomes "omadm/./A,omadm/./B" and then splits into
                    // two keys. Every space is removed, including any inside a key.
                    String nvList = cursor.getString(0).replace("[", "").replace("]", "").replace(" ", "");
                    mNvList.clear();
                    mNvList.addAll(Arrays.asList(nvList.split(",")));
                }
                cursor.close();
            }

            Log.d(LOG_TAG, "nv list reloaded:" + mNvList);
        }
    }
}
