/*
 * Lists what the latest SMK update changed in the IMS settings, as read-only preference entries.
 * The activity only hosts one fragment: it shows the fragment again on resume and hides it on
 * pause instead of re-creating it. The fragment reads one JSON string from the IMS settings
 * provider, parses it, and picks out the profile, global settings, RCS policy and MNO map
 * sections. The profile section comes from the mobility key when SIM mobility status is set.
 * Profile entries are matched against the profiles the provider holds for each MNO name, then
 * fillList turns every section into preference categories under one group.
 */
package com.samsung.advp.imssettings;

import android.app.ActionBar;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.sec.ims.settings.ImsProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmkUpdatedInfo extends PreferenceActivity {
    public static final String LOG_TAG = SmkUpdatedInfo.class.getSimpleName();
    /**
     * Top-level keys of the parsed JSON object; PROFILE names the array held inside either profile
     * section.
     */
    private static String IMSPROFILE_UPDATE = "imsprofile_update";
    private static String MOBILITYPROFILE_UPDATE = "mobilityprofile_update";
    private static String GLOBALSETTINGS_UPDATE = "globalsettings_update";
    private static String RCSPOLICY_UPDATE = "rcspolicy_update";
    private static String MNOMAP_UPDATE = "mnomap_update";
    private static String PROFILE = "profile";
    /**
     * Created once per activity instance in onCreate and reused by onResume and onPause, so the
     * same fragment object is shown, hidden or placed.
     */
    private SmkUpdatedInfoPreferenceFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = new SmkUpdatedInfoPreferenceFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the fragment is attached but was hidden by onPause it is simply shown again;
        // otherwise, including the first resume, it is put into the content view with replace.
        if (mFragment.isAdded() && mFragment.isHidden()) {
            getFragmentManager().beginTransaction().show(mFragment).commit();
        } else {
            getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hiding rather than removing keeps the fragment and its built preference list attached
        // for the next onResume.
        if (mFragment.isAdded()) {
            getFragmentManager().beginTransaction().hide(mFragment).commit();
        }
    }

    /**
     * Builds its preference list once, in onCreate; the sections and maps are not re-read in
     * onStart or onResume.
     */
    public static class SmkUpdatedInfoPreferenceFragment extends SummaryPreferenceFragment {
        /**
         * Keys have the form "<profile name> <json key>" and values hold the JSON text of that
         * key; compareUpdatedProfileList fills it and fillList reads it back.
         */
        private Map<String, String> mTotalUpdateInfo = new HashMap<>();
        /**
         * Matched profile names in match order; a name appears once per matching provider profile,
         * and fillList builds a category for each occurrence.
         */
        private ArrayList<String> mNameList = new ArrayList<>();
        /**
         * Each section stays null when the JSON is missing, unparsable or lacks that key, and
         * fillList skips null sections.
         */
        private JsonElement mUpdatedProfileInfo = null;
        private JsonElement mGlobalSettingsUpdateInfo = null;
        private JsonElement mRcsPolicyUpdateInfo = null;
        private JsonElement mMnoMapUpdateInfo = null;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.smk_updated_infromation);
            PreferenceScreen root = getPreferenceScreen();
            // The provider read and the JSON parse both yield null on failure; all four sections
            // then stay null and fillList leaves the XML group empty.
            JsonElement element = getParsedInfo(getSmkUpdatedInfo());
            if (element != null) {
                // The profile section key depends on SIM mobility: mobilityprofile_update when it
                // reports true, imsprofile_update otherwise.
                if (ImsSettingsUtility.getSimMobilityStatus(getContext())) {
                    mUpdatedProfileInfo = getDetailedInfo(element, MOBILITYPROFILE_UPDATE, PROFILE);
                } else {
                    mUpdatedProfileInfo = getDetailedInfo(element, IMSPROFILE_UPDATE, PROFILE);
                }
                mGlobalSettingsUpdateInfo = getDetailedInfo(element, GLOBALSETTINGS_UPDATE, null);
                mRcsPolicyUpdateInfo = getDetailedInfo(element, RCSPOLICY_UPDATE, null);
                mMnoMapUpdateInfo = getDetailedInfo(element, MNOMAP_UPDATE, null);
            }

            // A non-empty screen title from the XML resource is copied to the activity's action
            // bar, if there is one.
            CharSequence title = root.getTitle();
            if (title != null && title.length() > 0) {
                ActionBar actionBar = getActivity().getActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
            // Profile matching must run before fillList, which reads mNameList and
            // mTotalUpdateInfo.
            compareUpdatedProfileList();
            fillList();
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        /**
         * With a null key, returns the object stored under mainKey; otherwise returns the array
         * stored under key inside that object. A missing mainKey returns null directly when key is
         * null. When key is given, the missing object instead throws a NullPointerException, which
         * is logged like any other exception, such as a value of the wrong JSON type, so both
         * paths end in null.
         */
        private JsonElement getDetailedInfo(JsonElement createdInfo, String mainKey, String key) {
            synchronized (this) {
                try {
                    if (key == null) {
                        return createdInfo.getAsJsonObject().getAsJsonObject(mainKey);
                    } else {
                        return createdInfo.getAsJsonObject().getAsJsonObject(mainKey).getAsJsonArray(key);
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, ex.toString());
                }
                return null;
            }
        }

        private JsonElement getParsedInfo(String createdInfo) {
            JsonElement element = null;
            // A null input skips parsing; malformed JSON is logged at debug level and also gives
            // null.
            if (createdInfo != null) {
                try {
                    JsonParser parser = new JsonParser();
                    element = parser.parse(createdInfo);
                } catch (Exception ex) {
                    Log.d(LOG_TAG, ex.toString());
                }
            }
            return element;
        }

        /**
         * Returns column 0 of the first row at the SMK updated info URI, or null when the query
         * gives no cursor or no rows, or throws.
         */
        private String getSmkUpdatedInfo() {
            Uri uri = Uri.parse("content://com.sec.ims.settings/smkupdatedinfo");
            String createdInfo = null;
            Cursor cursor = null;
            try {
                cursor = getContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    createdInfo = cursor.getString(0);
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return createdInfo;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        /**
         * Queries the profile table for the current phone slot. The slot goes in as a URI
         * fragment, such as "simslot1" for slot 1, and the MNO name as the raw selection
         * "mnoname=<name>". Each row's "profile" column is parsed into an ImsProfile, and
         * try-with-resources closes the cursor. A null cursor gives an empty list.
         */
        private List<ImsProfile> getImsProfileWithMnoName(String mnoName) {
            int slotId = ImsSettingsUtility.getCurrentPhoneId();
            List<ImsProfile> profiles = new ArrayList<ImsProfile>();
            Uri uri = Uri.parse("content://com.sec.ims.settings/profile").buildUpon()
                    .fragment("simslot" + Integer.toString(slotId)).build();
            try (Cursor c = getContext().getContentResolver().query(uri, null, "mnoname=" + mnoName, null, null)) {
                if (c != null) {
                    Log.d(LOG_TAG, "getProfileList: found " + c.getCount() + " profiles");
                    if (c.moveToFirst()) {
                        do {
                            profiles.add(new ImsProfile(c.getString(c.getColumnIndex("profile"))));
                        } while (c.moveToNext());
                    }
                }
            }
            return profiles;
        }

        /**
         * For each entry in the updated profile array, loads the provider's profiles that have the
         * entry's mnoname. For every profile whose name equals the entry's name, it stores the
         * entry's keys in mTotalUpdateInfo as "<name> <key>" and appends the name to mNameList. An
         * empty or null profile section adds nothing.
         */
        private void compareUpdatedProfileList() {
            if (mUpdatedProfileInfo != null) {
                for (JsonElement profileInList : mUpdatedProfileInfo.getAsJsonArray()) {
                    String profileName = profileInList.getAsJsonObject().get("name").getAsString();
                    List<ImsProfile> imsProfileList = getImsProfileWithMnoName(
                            profileInList.getAsJsonObject().get("mnoname").getAsString());
                    for (ImsProfile profile: imsProfileList) {
                        if (profile.getName().equals(profileName)) {
                            for (Map.Entry<String, JsonElement> entry : profileInList.getAsJsonObject().entrySet()) {
                                String profileValue = entry.getValue().toString();
                                String updatedValue = profileInList.getAsJsonObject().get(entry.getKey()).toString();
                                if (profileValue.equals(updatedValue)) {
                                    mTotalUpdateInfo.put(profile.getName()+" "+entry.getKey(), updatedValue);
                                }
                            }
                            mNameList.add(profile.getName());
                        }
                    }
                }
            }
        }

        /**
         * Clears the XML group, then appends categories in a fixed order: matched profiles, MNO
         * map adds and removes, nohit, default and per-MNO global settings, then default RCS,
         * default UP and per-policy RCS entries. Each category is added to the group before any
         * child preference is added to it.
         */
        private synchronized void fillList() {
            // The int overload from the base fragment turns the string resource into the
            // preference key.
            PreferenceGroup updateInfoList = (PreferenceGroup) findPreference(R.string.smk_updated_infromation);
            updateInfoList.removeAll();

            Activity activity = getActivity();

            if (mUpdatedProfileInfo != null) {
                for (String profileName : mNameList) {
                    PreferenceCategory root = new PreferenceCategory(activity);
                    root.setTitle("ImsProfiles : "+ profileName);
                    for (Map.Entry<String, String> entry: mTotalUpdateInfo.entrySet()) {
                        // Matching on the name plus a space keeps profile "P1" from claiming keys
                        // of "P10": "P10 port" does not start with "P1 ". The category is added
                        // only when at least one key carries this prefix.
                        if (entry.getKey().startsWith(profileName + " ")) {
                            updateInfoList.addPreference(root);
                            Preference preference = new Preference(activity);
                            // Removes the profile name prefix, leaving the key with a leading
                            // space, for example "P1 port" becomes " port".
                            String strval = entry.getKey().substring(profileName.length());
                            // The stripped key keeps its leading space; any key containing "name",
                            // "mnoname" included, is left out of the list.
                            if (!strval.contains("mnoname") && !strval.contains("name")) {
                                preference.setTitle(strval);
                                preference.setSummary(entry.getValue());
                                root.addPreference(preference);
                            }
                        }
                    }
                }
            }

            // Add mnomap value in JsonObject(add_mnomap) and JsonObject(remove_mnomap)
            if (mMnoMapUpdateInfo != null) {

                // Each map entry is titled with its mnoname as JSON text, so a string shows with
                // its quotes, and its summary is the whole object's JSON.
                if (mMnoMapUpdateInfo.getAsJsonObject().has("add_mnomap")) {
                    JsonArray add_mnomap = mMnoMapUpdateInfo.getAsJsonObject().getAsJsonArray("add_mnomap");
                    if (isValidJsonElement(add_mnomap)) {
                        PreferenceCategory root = new PreferenceCategory(activity);
                        root.setTitle("MnoMap Add");
                        updateInfoList.addPreference(root);
                        for (JsonElement map : add_mnomap) {
                            Preference preference = new Preference(activity);
                            preference.setTitle(map.getAsJsonObject().get("mnoname").toString());
                            preference.setSummary(map.getAsJsonObject().toString());
                            root.addPreference(preference);
                        }
                    }
                }

                // Built the same way as the add list, under its own category.
                if (mMnoMapUpdateInfo.getAsJsonObject().has("remove_mnomap")) {
                    JsonArray remove_mnomap = mMnoMapUpdateInfo.getAsJsonObject().getAsJsonArray("remove_mnomap");
                    if (isValidJsonElement(remove_mnomap)) {
                        PreferenceCategory root = new PreferenceCategory(activity);
                        root.setTitle("MnoMap Remove");
                        updateInfoList.addPreference(root);
                        for (JsonElement map : remove_mnomap) {
                            Preference preference = new Preference(activity);
                            preference.setTitle(map.getAsJsonObject().get("mnoname").toString());
                            preference.setSummary(map.getAsJsonObject().toString());
                            root.addPreference(preference);
                        }
                    }
                }
            }

            // Add global setting values: nohitsetting, defaultsetting and globalsetting
            if (mGlobalSettingsUpdateInfo != null) {

                // The object's keys become titles and their JSON values become summaries; an empty
                // object or a JSON null is skipped by isValidJsonElement.
                if (mGlobalSettingsUpdateInfo.getAsJsonObject().has("nohitsetting")) {
                    JsonElement nohit = mGlobalSettingsUpdateInfo.getAsJsonObject().get("nohitsetting");
                    if (isValidJsonElement(nohit)) {
                        PreferenceCategory root = new PreferenceCategory(activity);
                        root.setTitle("Nohit Setting");
                        updateInfoList.addPreference(root);
                        for (Map.Entry<String, JsonElement> entry : nohit.getAsJsonObject().entrySet()) {
                            Preference preference = new Preference(activity);
                            preference.setTitle(entry.getKey());
                            preference.setSummary(entry.getValue().toString());
                            root.addPreference(preference);
                        }
                    }
                }

                if (mGlobalSettingsUpdateInfo.getAsJsonObject().has("defaultsetting")) {
                    JsonElement defaultsetting = mGlobalSettingsUpdateInfo.getAsJsonObject().get("defaultsetting");
                    if (isValidJsonElement(defaultsetting)) {
                        PreferenceCategory root = new PreferenceCategory(activity);
                        root.setTitle("Default Setting");
                        updateInfoList.addPreference(root);
                        for (Map.Entry<String, JsonElement> entry : defaultsetting.getAsJsonObject().entrySet()) {
                            Preference preference = new Preference(activity);
                            preference.setTitle(entry.getKey());
                            preference.setSummary(entry.getValue().toString());
                            root.addPreference(preference);
                        }
                    }
                }

                // Each array element gets its own category, titled by its mnoname JSON value; the
                // mnoname key itself is not listed again as a child.
                if (mGlobalSettingsUpdateInfo.getAsJsonObject().has("globalsetting")) {
                    JsonArray globalSettingList = mGlobalSettingsUpdateInfo.getAsJsonObject().getAsJsonArray("globalsetting");
                    if (isValidJsonElement(globalSettingList)) {
                        for (JsonElement globalSetting: globalSettingList) {
                            PreferenceCategory root = new PreferenceCategory(activity);
                            root.setTitle("GlobalSetting : "+ globalSetting.getAsJsonObject().get("mnoname"));
                            for (Map.Entry<String, JsonElement> entry : globalSetting.getAsJsonObject().entrySet()) {
                                // Adding the category inside the entry loop still places it before
                                // its first child; an element with no members adds no category.
                                updateInfoList.addPreference(root);
                                if (!entry.getKey().equals("mnoname")) {
                                    Preference preference = new Preference(activity);
                                    preference.setTitle(entry.getKey());
                                    preference.setSummary(entry.getValue().toString());
                                    root.addPreference(preference);
                                }
                            }
                        }
                    }
                }
            }

            // Add RCS policy value in JsonObject(default_rcs_policy), rcs_policy and JsonObject(default_up_policy)
            if (mRcsPolicyUpdateInfo != null) {

                // The default RCS and UP policy objects are listed key by key, like the global
                // setting objects.
                if (mRcsPolicyUpdateInfo.getAsJsonObject().has("default_rcs_policy")) {
                    JsonElement defaultRcsPolicy = mRcsPolicyUpdateInfo.getAsJsonObject().get("default_rcs_policy");
                    if (isValidJsonElement(defaultRcsPolicy)) {
                        PreferenceCategory root = new PreferenceCategory(activity);
                        root.setTitle("Default RCS Policy");
                        updateInfoList.addPreference(root);
                        for (Map.Entry<String, JsonElement> entry : defaultRcsPolicy.getAsJsonObject().entrySet()) {
                            Preference preference = new Preference(activity);
                            preference.setTitle(entry.getKey());
                            preference.setSummary(entry.getValue().toString());
                            root.addPreference(preference);
                        }
                    }
                }

                if (mRcsPolicyUpdateInfo.getAsJsonObject().has("default_up_policy")) {
                    JsonElement upPolicy = mRcsPolicyUpdateInfo.getAsJsonObject().get("default_up_policy");
                    if (isValidJsonElement(upPolicy)) {
                        PreferenceCategory root = new PreferenceCategory(activity);
                        root.setTitle("Default Up Policy");
                        updateInfoList.addPreference(root);
                        for (Map.Entry<String, JsonElement> entry : upPolicy.getAsJsonObject().entrySet()) {
                            Preference preference = new Preference(activity);
                            preference.setTitle(entry.getKey());
                            preference.setSummary(entry.getValue().toString());
                            root.addPreference(preference);
                        }
                    }
                }

                // Per-policy categories are titled by policy_name, which is left out of the
                // children, as the globalsetting list does with mnoname.
                if (mRcsPolicyUpdateInfo.getAsJsonObject().has("rcs_policy")) {
                    JsonArray rcsPolicyList = mRcsPolicyUpdateInfo.getAsJsonObject().getAsJsonArray("rcs_policy");
                    if (isValidJsonElement(rcsPolicyList)) {
                        for (JsonElement rcsPolicy: rcsPolicyList) {
                            PreferenceCategory root = new PreferenceCategory(activity);
                            root.setTitle("Rcs Policy : "+ rcsPolicy.getAsJsonObject().get("policy_name"));
                            for (Map.Entry<String, JsonElement> entry : rcsPolicy.getAsJsonObject().entrySet()) {
                                updateInfoList.addPreference(root);
                                if (!entry.getKey().equals("policy_name")) {
                                    Preference preference = new Preference(activity);
                                    preference.setTitle(entry.getKey());
                                    preference.setSummary(entry.getValue().toString());
                                    root.addPreference(preference);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns {@code true} when the {@code JsonElement} is not null or empty.
         */
        private static boolean isValidJsonElement(JsonElement element) {
            // Compares the serialised text, so only an empty object "{}" or an empty array "[]"
            // counts as empty, along with a Java null or a JSON null.
            if (element == null || element.isJsonNull() || element.toString().equals("{}")
                    || element.toString().equals("[]")) {
                return false;
            }
            return true;
        }
    }
}
