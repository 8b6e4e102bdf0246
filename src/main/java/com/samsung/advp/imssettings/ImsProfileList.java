/*
 * Lists the IMS profiles of the current SIM slot and lets the user open, delete, reset, enable or
 * disable them. The activity owns one fragment and gives it a fresh ImsManager on every onResume;
 * it disconnects that manager and hides the fragment on onPause. While the activity is resumed, a
 * content observer on the profile table and the manager's onConnected callback both rebuild the
 * list by calling the fragment's onResume, but only while the fragment is added and visible. The
 * fragment's fillList fills a "General Profiles" category from the ImsManager and an "MDMN
 * service" category from direct queries of the settings provider. Tapping an item opens
 * ImsProfileEditor; a long press offers a delete popup.
 */
package com.samsung.advp.imssettings;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.samsung.android.feature.SemCscFeature;
import com.sec.ims.ImsManager;
import com.sec.ims.settings.DebugConfiguration;
import com.sec.ims.settings.ImsProfile;
import com.sec.ims.settings.ImsProfileLoader;
import com.sec.ims.settings.ImsSettings;

import java.util.ArrayList;
import java.util.List;

public class ImsProfileList extends PreferenceActivity {
    public final static String LOG_TAG = ImsProfileList.class.getSimpleName();

    private ImsProfileListPreferenceFragment mFragment;
    /**
     * Static and taken from the launching intent's type. The options menu reads it to limit
     * actions, and each profile click passes it on to ImsProfileEditor as that intent's type.
     */
    private static String mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCode = getIntent().getType();
        // Created once for each activity instance. The first onResume adds it with replace; later
        // resumes show it again after onPause hid it.
        mFragment = new ImsProfileListPreferenceFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new manager is built on each resume. Its listener's onConnected rebuilds the list once
        // the service reports it is ready.
        mFragment.mImsManager = new ImsManager(this, imsConnectionListener, ImsSettingsUtility.getCurrentPhoneId());
        mFragment.mImsManager.connectService();

        // onPause hides the fragment rather than removing it, so on a return the show branch runs
        // and the same fragment instance is kept.
        if (mFragment.isAdded() && mFragment.isHidden()) {
            getFragmentManager().beginTransaction().show(mFragment).commit();
        } else {
            getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
        }

        // Registered here and unregistered in onPause, so profile table changes refresh the list
        // only while the activity is resumed. With notifyForDescendants false, only changes
        // reported for CONTENT_URI itself trigger it.
        getContentResolver().registerContentObserver(ImsSettings.ProfileTable.CONTENT_URI, false, mObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the field makes fillList skip the ImsManager query and makes the enable and
        // disable menu actions do nothing while paused.
        if (mFragment.mImsManager != null) {
            mFragment.mImsManager.disconnectService();
            mFragment.mImsManager = null;
        }

        getContentResolver().unregisterContentObserver(mObserver);

        if (mFragment.isAdded()) {
            // Hiding the fragment also stops the observer and the connection listener from
            // refreshing it, since both check isHidden.
            getFragmentManager().beginTransaction().hide(mFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuItem itemSimSlot = menu.add(0, 1, 0, "SIM SLOT " + ImsSettingsUtility.getCurrentPhoneId());
        itemSimSlot.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        itemSimSlot.setEnabled(true);
        itemSimSlot.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (!ImsSettingsUtility.isMultiSim(getApplicationContext())) {
            itemSimSlot.setVisible(false);
        }

        // Reset is always offered. For the "limited" type on a Korean build, the method returns
        // before the enable and disable items are added; onOptionsItemSelected repeats the same
        // check.
        menu.add(0, 2, 0, "Reset to Default");
        if ("limited".equals(mCode) && ImsSettingsUtility.isKor()) {
            return true;
        }
        menu.add(0, 3, 0, "Enable ALL profiles");
        menu.add(0, 4, 0, "Disable ALL profiles");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 1:
                int next = ImsSettingsUtility.getNextPhoneId(getApplicationContext());
                item.setTitle("SIM SLOT " + next);
                // The current manager is handed to switchImsManager, and the one it returns
                // becomes the fragment's manager. onResume then rebuilds the list for the new
                // slot.
                mFragment.mImsManager = ImsSettingsUtility.switchImsManager(this, mFragment.mImsManager, imsConnectionListener, next);
                mFragment.onResume();
                break;
            case 2:
                Log.i(LOG_TAG, "MENU_RESTORE");
                getContentResolver().update(Uri.parse("content://com.sec.ims.settings/profile/reset").buildUpon()
                        .fragment("simslot" + ImsSettingsUtility.getCurrentPhoneId()).build(), new ContentValues(), null, null);

                /* Clear the fake PANI in the debug configuration */
                DebugConfiguration.setDebugConfig(mFragment.getActivity(), ImsSettingsUtility.getCurrentPhoneId(),
                                "fake_pani", "");

                /* Clear the stored settings preferences */
                SharedPreferences settingPrefs = mFragment.getActivity().getSharedPreferences("imssetting", Context.MODE_PRIVATE);
                // commit writes synchronously, so the "imssetting" preferences are already empty
                // when this handler returns.
                SharedPreferences.Editor editor = settingPrefs.edit();
                editor.clear();
                editor.commit();
                break;
            case 3:
                Log.i(LOG_TAG, "MENU_ENABLE_ALL_PROFILES");
                if ("limited".equals(mCode) && ImsSettingsUtility.isKor()) {
                    break;
                }
                // Runs only while a manager is held, that is, between onResume and onPause. Every
                // profile of the slot is changed, and the whole list is written back in one
                // updateProfile call.
                if (mFragment.mImsManager != null) {
                    List<ImsProfile> list = ImsSettingsUtility.queryImsProfile(ImsSettingsUtility.getCurrentPhoneId(), mFragment.mImsManager);
                    for (ImsProfile profile : list) {
                        profile.enable(2);
                    }

                    ImsProfileLoader.updateProfile(this, list);
                }
                break;
            case 4:
                Log.i(LOG_TAG, "MENU_DISABLE_ALL_PROFILES");
                if ("limited".equals(mCode) && ImsSettingsUtility.isKor()) {
                    break;
                }
                // Same flow as enabling, but each profile gets enable(0) before the single
                // updateProfile write.
                if (mFragment.mImsManager != null) {
                    List<ImsProfile> list = ImsSettingsUtility.queryImsProfile(
                            ImsSettingsUtility.getCurrentPhoneId(), mFragment.mImsManager);
                    for (ImsProfile profile : list) {
                        profile.enable(0);
                    }

                    ImsProfileLoader.updateProfile(this, list);
                }
                break;
            default:
                break;
        }

        // Every item id, handled or not, also goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public static class ImsProfileListPreferenceFragment extends SummaryPreferenceFragment implements AdapterView.OnItemLongClickListener {

        /**
         * Looked up once in onStart, after the view exists, so the long-click listener is attached
         * only once.
         */
        private ListView mView = null;
        /**
         * Set and cleared by the outer activity, not by this fragment. While it is null, the
         * general category stays empty.
         */
        private ImsManager mImsManager = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.ims_profile_list_preference);

            CharSequence title = getPreferenceScreen().getTitle();
            if (title != null && title.length() > 0) {
                final ActionBar ab = getActivity().getActionBar();
                if (ab != null) {
                    ab.setTitle(title);
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (mView == null) {
                mView = getView().findViewById(android.R.id.list);
                mView.setOnItemLongClickListener(this);
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // Items built by fillList are LongClickPreference, so a long press on a profile goes
            // to its onLongClick. Category headers are not OnLongClickListener, so they return
            // false and the long press is not consumed.
            Object obj = adapterView.getAdapter().getItem(pos);
            if (obj != null && obj instanceof View.OnLongClickListener) {
                return ((View.OnLongClickListener) obj).onLongClick(view);
            }

            return false;
        }

        @Override
        public void onResume() {
            super.onResume();
            fillList();
        }

        /**
         * Called from onResume, which runs from several paths: the lifecycle, the content
         * observer, onConnected, the slot menu and the delete popup. It is synchronized, and it
         * clears the group first, so each call rebuilds the list from scratch.
         */
        private synchronized void fillList() {
            PreferenceGroup imsProfileList = (PreferenceGroup) findPreference(R.string.ims_profile_list);
            imsProfileList.removeAll();

            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephonyManager.getSimOperator();
            String mdmnFeature = SemCscFeature.getInstance().getString("CscFeature_IMS_ConfigMdmnType");

            // If both the MDMN feature and the SIM operator are empty, the list is left empty,
            // without even the general category.
            if (TextUtils.isEmpty(mdmnFeature) && TextUtils.isEmpty(operator)) {
                return;
            }

            List<ImsProfile> profileList = null;
            List<ImsProfile> mdmnProfileList = null;
            // In Softphone mode, the general category is filled from the provider query for that
            // MDMN type and the MDMN category is left out. Otherwise, general profiles come from
            // the ImsManager and the MDMN category from the "Samsung" query.
            if ("Softphone".equalsIgnoreCase(mdmnFeature)) {
                profileList = getMdmnProfileList(getActivity(), mdmnFeature);
            } else {
                if (mImsManager != null) {
                    profileList = ImsSettingsUtility.queryImsProfile(ImsSettingsUtility.getCurrentPhoneId(), mImsManager);
                }

                mdmnProfileList = queryMdmnImsProfile(getActivity());
            }

            PreferenceCategory generalCategory = new PreferenceCategory(getActivity());
            generalCategory.setTitle("General Profiles");
            // The general category is always added once the early return is passed, even when it
            // has no items. The MDMN category below is added only when it has at least one
            // profile.
            imsProfileList.addPreference(generalCategory);

            if (!ImsSettingsUtility.isNullOrEmpty(profileList)) {
                for (ImsProfile profile : profileList) {
                    Log.d(LOG_TAG, profile.getName() + ", id: " + profile.getId());

                    Preference item = new LongClickPreference(getActivity());
                    item.setTitle(profile.getName());
                    // The profile id becomes the key: the click listener sends it as the "id"
                    // extra, and the delete popup builds its URI from it.
                    item.setKey(Integer.toString(profile.getId()));
                    // Not persistent, so these rows never write values to the shared preferences.
                    item.setPersistent(false);
                    item.setOnPreferenceClickListener(mClicked);
                    generalCategory.addPreference(item);
                }
            }

            if (!ImsSettingsUtility.isNullOrEmpty(mdmnProfileList)) {

                PreferenceCategory mdmnCategory = new PreferenceCategory(getActivity());
                mdmnCategory.setTitle("MDMN service");
                imsProfileList.addPreference(mdmnCategory);

                for (ImsProfile profile : mdmnProfileList) {
                    Log.d(LOG_TAG, profile.getName() + ", id: " + profile.getId());

                    Preference item = new LongClickPreference(getActivity());
                    item.setTitle(profile.getName());
                    item.setKey(Integer.toString(profile.getId()));
                    item.setPersistent(false);
                    item.setOnPreferenceClickListener(mClicked);
                    mdmnCategory.addPreference(item);
                }
            }
        }

        private Preference.OnPreferenceClickListener mClicked = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                Log.i(LOG_TAG, "pos: " + pref.getTitle() + ", " + pref.getKey());

                Intent profileEditor = new Intent(getActivity(), ImsProfileEditor.class);
                profileEditor.putExtra("id", pref.getKey());
                profileEditor.setType(mCode);
                startActivity(profileEditor);
                return true;
            }
        };

        private static List<ImsProfile> getMdmnProfileList(Context context, String mdmn) {

            Log.d(LOG_TAG, "getMdmnProfileList: mdmn =" + mdmn);

            List<ImsProfile> list = new ArrayList<>();
            Uri profileUri = Uri.parse("content://com.sec.ims.settings/profile").buildUpon()
                    .fragment("simslot" + ImsSettingsUtility.getCurrentPhoneId()).build();
            // The filter puts the feature value straight after "mdmn_type=", for example
            // "mdmn_type=Softphone".
            Cursor cursor = context.getContentResolver().query(profileUri, null, "mdmn_type" + "=" + mdmn, null, null);

            if (cursor != null) {
                Log.d(LOG_TAG, "getProfileList: found " + cursor.getCount() + " profiles");
                // A null cursor or a cursor with no rows returns an empty list. Each row is turned
                // into an ImsProfile, and the cursor is closed after the last row.
                if (cursor.moveToFirst()) {
                    do {
                        ImsProfile profile = ImsSettingsUtility.getImsProfileFromRow(context, cursor);
                        list.add(profile);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            return list;
        }

        /* Query for the fixed Samsung MDMN profiles */
        private List<ImsProfile> queryMdmnImsProfile(Context context) {
            List<ImsProfile> profileList = new ArrayList<>();

            Uri profileUri = Uri.parse("content://com.sec.ims.settings/profile").buildUpon()
                    .fragment("simslot" + ImsSettingsUtility.getCurrentPhoneId()).build();
            String where = "mdmn_type" + "=" + "Samsung";
            // Same query pattern as getMdmnProfileList, but with the fixed type "Samsung".
            Cursor cursor = context.getContentResolver().query(profileUri, null, where, null, null);

            if (cursor != null) {
                Log.d(LOG_TAG, "queryImsProfile: found " + cursor.getCount() + " profiles for Samsung MDMN");

                if (cursor.moveToFirst()) {
                    do {
                        ImsProfile profile = ImsSettingsUtility.getImsProfileFromRow(context, cursor);
                        profileList.add(profile);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            return profileList;
        }

        /**
         * An inner class, so getActivity and onResume inside it refer to the enclosing fragment.
         */
        public class LongClickPreference extends Preference implements View.OnLongClickListener {

            public LongClickPreference(Context context) {
                super(context);
            }

            @Override
            public boolean onLongClick(View view) {

                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.getMenuInflater().inflate(R.menu.profile_list, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The handler does not look at which menu item was chosen; any choice
                        // deletes this profile. It returns false if the fragment is no longer
                        // attached to an activity.
                        if (getActivity() == null || getActivity().getContentResolver() == null) {
                            return false;
                        }

                        getActivity().getContentResolver().delete(
                                Uri.parse("content://com.sec.ims.settings/profile/" + getKey())
                                        .buildUpon()
                                        .fragment("simslot" + ImsSettingsUtility.getCurrentPhoneId()).build(),
                                null, null);
                        // Preference has no onResume, so this is the fragment's onResume, which
                        // rebuilds the list without the deleted row.
                        onResume();
                        return true;
                    }
                });
                popup.show();

                return true;
            }
        }
    }

    /**
     * The handler runs on the main looper, so the refresh touches the preference views from the UI
     * thread.
     */
    ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(LOG_TAG, "IMS Profile updated");
            if (mFragment.isAdded() && !mFragment.isHidden()) {
                mFragment.onResume();
            }
        }
    };

    private ImsManager.ConnectionListener imsConnectionListener = new ImsManager.ConnectionListener() {
        @Override
        public void onConnected() {
            Log.d(LOG_TAG, "onConnected: ImsManager is ready");
            // Rebuilds the list when the service reports ready, but only while the fragment is
            // added and visible.
            if (mFragment.isAdded() && !mFragment.isHidden()) {
                mFragment.onResume();
            }
        }

        @Override
        public void onDisconnected() {
            Log.d(LOG_TAG, "onDisconnected: ImsManager is disconnected");
        }
    };
}
