/*
 * Shows the device's IMS registration state and the contents of an imsupdate.json file as a
 * preference screen. The activity owns one fragment and gives it an ImsManager bound to the
 * current SIM slot. It connects that manager on each resume and releases it on each pause. The
 * fragment's onResume rebuilds the registration category through update() and then the JSON
 * category through jsonUpdate(), and both end in fillUi(), which sets the fixed summary rows.
 * Registration and connection callbacks run the same rebuild when the fragment is shown, and
 * switching slots from the menu replaces the manager and rebuilds as well.
 */
package com.samsung.advp.imssettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SemSystemProperties;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.sec.ims.IImsRegistrationListener;
import com.sec.ims.ImsManager;
import com.sec.ims.ImsRegistration;
import com.sec.ims.ImsRegistrationError;
import com.sec.ims.settings.ImsProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IMSInfo extends PreferenceActivity {
    private static final String LOG_TAG = IMSInfo.class.getSimpleName();

    /**
     * Starts as "0" and is overwritten in onCreate with the provider value, which is null when the
     * provider gives no cursor or no rows, and fillUi prints whatever is here.
     */
    private static String mRcsVer = "0";
    private IMSInfoPreferenceFragment mFragment = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the lookup throws IllegalArgumentException, the assignment is skipped and the
            // earlier value stays.
            mRcsVer = getRcsVer(this);
        } catch(IllegalArgumentException e) {
            Log.d(LOG_TAG, "no rcs version found");
        }

        mFragment = new IMSInfoPreferenceFragment();
        Bundle bundle = new Bundle();
        // The intent's MIME type travels to the fragment as "mode"; only its being non-null
        // matters, and only for the USC operator, where it keeps the DM EUTRAN and EVS rows.
        bundle.putString("mode", getIntent().getType());
        mFragment.setArguments(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh manager is made on every resume for the slot in use now, because onPause
        // disconnected the previous one; its connection listener rebuilds the fragment once the
        // service is ready.
        mFragment.mImsManager = new ImsManager(this, imsConnectionlistener,
                ImsSettingsUtility.getCurrentPhoneId());
        mFragment.mImsManager.connectService();
        // Registered under the same slot id that onPause later passes to unregister, so the two
        // calls must keep using the same slot.
        mFragment.mImsManager.registerImsRegistrationListener(mRegListener,
                ImsSettingsUtility.getCurrentPhoneId());

        // After a pause the fragment is still added but hidden, so it is only shown again; on the
        // first resume it is placed into the content view, which creates it and loads its
        // preferences.
        if(mFragment.isAdded() && mFragment.isHidden())
            getFragmentManager().beginTransaction().show(mFragment).commit();
        else
            getFragmentManager().beginTransaction()
            .replace(android.R.id.content, mFragment).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The manager is set in onResume, so this check only guards a pause without a prior
        // resume.
        if(mFragment.mImsManager != null) {
            mFragment.mImsManager.unregisterImsRegistrationListener(mRegListener,
                    ImsSettingsUtility.getCurrentPhoneId());
            mFragment.mImsManager.disconnectService();
        }

        // Hiding instead of removing keeps the fragment and its preference objects for the next
        // resume.
        if(mFragment.isAdded())
            getFragmentManager().beginTransaction().hide(mFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the one onOptionsItemSelected reacts to; the title names the slot in use.
        MenuItem menuItem =  menu.add(Menu.NONE, 1, 0,
                "SIM SLOT " +  ImsSettingsUtility.getCurrentPhoneId());
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItem.setEnabled(true);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // On a single-SIM device the slot switch is hidden, because there is no other slot to
        // switch to.
        if(!ImsSettingsUtility.isMultiSim(getApplicationContext()))
            menuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 1) {
            // The title shows the slot that is active after the switch. The fragment's onResume
            // then rebuilds both categories against the new manager.
            // The listener was registered under the slot in use before the switch.
            int prevPhoneId = ImsSettingsUtility.getCurrentPhoneId();
            int nextPhoneId = ImsSettingsUtility.getNextPhoneId(getApplicationContext());
            item.setTitle("SIM SLOT "+ nextPhoneId);
            // This must use the old slot id; unregistering under the new id would leave the old
            // registration in place.
            mFragment.mImsManager.unregisterImsRegistrationListener(mRegListener, prevPhoneId);
            // The returned manager, bound to nextPhoneId, replaces the fragment's field before the
            // listener is registered on it.
            mFragment.mImsManager = ImsSettingsUtility
                    .switchImsManager(this, mFragment.mImsManager,imsConnectionlistener,nextPhoneId);
            mFragment.mImsManager.registerImsRegistrationListener(mRegListener, nextPhoneId);
            // Called directly so that both categories are rebuilt at once from the new manager.
            mFragment.onResume();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the screen from three sources: the IMS manager that the activity sets, the
     * imsupdate.json file, and two content providers. update() and jsonUpdate() each clear and
     * refill one category, and they share mIMSRegi and mServicesList with fillUi().
     */
    public static class IMSInfoPreferenceFragment extends SummaryPreferenceFragment {
        private ImsManager mImsManager;
        /**
         * Set by update() and read by fillUi(); true only when the first registration has a
         * non-empty profile name.
         */
        private boolean mIMSRegi = false;
        /**
         * Union of the service names from every registration; fillUi tests it for "mmtel",
         * "mmtel-video" and "smsip".
         */
        private Set<String> mServicesList = new HashSet<String>();

        private Preference mIMSRegiPreference;
        private Preference mVoiceRegiPreference;
        private Preference mVideoRegiPreference;
        private Preference mSMSRegiPreference;
        private Preference mImsVersionPreference;
        private Preference mRCSVersionPreference;
        private Preference mDmEutranPreference;
        private Preference mEvsAvailablePreference;
        private String mLimitedMode = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.ims_info_preference);
            // Runs before the lookups below, so for most operators the RCS version preference is
            // gone and mRCSVersionPreference is null, which fillUi checks.
            removePreferenceByOperator(ImsSettingsUtility.getOmcCode());

            mIMSRegiPreference = findPreference(R.string.ims_registration);
            mVoiceRegiPreference = findPreference(R.string.voice_registration);
            mVideoRegiPreference = findPreference(R.string.video_registration);
            mSMSRegiPreference = findPreference(R.string.sms_registration);
            mImsVersionPreference = findPreference(R.string.ims_version);
            mRCSVersionPreference = findPreference(R.string.rcs_ver);
            mDmEutranPreference = findPreference("dm_eutran_provisioned");
            mEvsAvailablePreference = findPreference("evs_enable");

            Bundle bundle = getArguments();
            mLimitedMode = bundle.getString("mode");

            // The DM EUTRAN and EVS rows are kept only when the OMC code is USC and a mode was
            // passed. For example, USC with no intent type removes both. The fields are nulled so
            // that fillUi skips them.
            if(!(ImsSettingsUtility.getOmcCode().equalsIgnoreCase("USC")) || mLimitedMode == null) {
                PreferenceScreen prefScreen = getPreferenceScreen();
                if(prefScreen != null && mDmEutranPreference != null) {
                    getPreferenceScreen().removePreference(mDmEutranPreference);
                    mDmEutranPreference = null;
                }

                if(prefScreen != null && mEvsAvailablePreference != null) {
                    getPreferenceScreen().removePreference(mEvsAvailablePreference);
                    mEvsAvailablePreference = null;
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // update() runs before jsonUpdate(), and both call fillUi, so the summaries are set
            // twice per rebuild.
            update();
            jsonUpdate();
        }

        public synchronized void jsonUpdate() {
            PreferenceCategory jsonInfoCat = (PreferenceCategory)
                    findPreference(R.string.imsupdate_info_cat);
            // Cleared first so that repeated resumes and callbacks do not pile up duplicate
            // entries.
            jsonInfoCat.removeAll();

            JsonElement jsonRoot = getImsUpdate();
            // A missing, empty or unparsable file shows a single placeholder row in place of the
            // sections.
            if(jsonRoot == null) {
                Preference pref = new Preference(getActivity());
                pref.setTitle("imsupdate.json is not exist");
                jsonInfoCat.addPreference(pref);
                fillUi();
                return;
            }
            // Each section is null when its key is missing or has the wrong JSON type, and a null
            // section is skipped below.
            JsonElement imsProfiles = getDetailedInfo(jsonRoot, "imsprofile_update", "profile");
            JsonElement globalSettings = getDetailedInfo(jsonRoot, "globalsettings_update", null);
            JsonElement mnoMap = getDetailedInfo(jsonRoot, "mnomap_update", null);
            JsonElement epdgSettings = getDetailedInfo(jsonRoot, "epdgsettings", null);

            //ImsUpdate
            if(imsProfiles != null) {
                PreferenceScreen imsPrefScreen = getPreferenceManager()
                        .createPreferenceScreen(getContext());
                imsPrefScreen.setTitle("ImsProfileUpdate");
                JsonArray imsProfileArray = imsProfiles.getAsJsonArray();
                for(JsonElement element : imsProfileArray) {
                    imsPrefScreen.setWidgetLayoutResource(R.layout.round_more_icon);
                    // A sub-screen is attached to the category only inside its loop, so a section
                    // whose array is empty shows nothing.
                    jsonInfoCat.addPreference(imsPrefScreen);
                    // toString of a JSON string keeps its quotes, so a profile named abc is titled
                    // "abc" with the quote marks, and the whole element's JSON text is the entry's
                    // value.
                    addPreferenceOnScreen(imsPrefScreen, element.getAsJsonObject().get("name")
                            .toString(), element.toString());
                }
            }

            //GlobalSettingsUpdate
            if(globalSettings != null) {
                PreferenceScreen globalSettingsScreen = getPreferenceManager()
                        .createPreferenceScreen(getContext());
                globalSettingsScreen.setTitle("GlobalSettingsUpdate");
                JsonElement defaultSetting = globalSettings
                        .getAsJsonObject().get("defaultsetting");
                JsonElement noHitSetting = globalSettings
                        .getAsJsonObject().get("nohitsetting");
                JsonElement globalSettingsHit = globalSettings.getAsJsonObject()
                        .get("globalsetting");
                // A missing "globalsetting" array is treated as empty, so only the default and
                // no-hit entries can appear.
                JsonArray globalSettingsHitArray = globalSettingsHit != null
                        ? globalSettingsHit.getAsJsonArray() : new JsonArray();
                for(JsonElement element : globalSettingsHitArray) {
                    globalSettingsScreen.setWidgetLayoutResource(R.layout.round_more_icon);
                    jsonInfoCat.addPreference(globalSettingsScreen);
                    addPreferenceOnScreen(globalSettingsScreen, element.getAsJsonObject().get("mnoname")
                            .toString(), element.toString());
                }
                // Both entries are added when either one holds a non-empty value. A missing one
                // shows as N/A.
                if(isValidJsonElement(defaultSetting) || isValidJsonElement(noHitSetting)) {
                    jsonInfoCat.addPreference(globalSettingsScreen);
                    addPreferenceOnScreen(globalSettingsScreen, "defaultsetting", defaultSetting);
                    addPreferenceOnScreen(globalSettingsScreen, "nohitsetting", noHitSetting);
                }
            }

            //MnoMapUpdate
            if(mnoMap != null) {
                PreferenceScreen mnoMapScreen = getPreferenceManager()
                        .createPreferenceScreen(getContext());
                mnoMapScreen.setTitle("MnoMapUpdate");
                JsonElement addMno = mnoMap.getAsJsonObject().get("add_mnomap");
                JsonElement removeMno = mnoMap.getAsJsonObject().get("remove_mnomap");
                // Either list may be missing, which lists nothing for it.
                JsonArray addMnoArray = addMno != null ? addMno.getAsJsonArray() : new JsonArray();
                // An element without "mnoname" here ends the rebuild with an exception, since
                // nothing catches it.
                JsonArray removeMnoArray = removeMno != null ? removeMno.getAsJsonArray() : new JsonArray();

                for(JsonElement element : addMnoArray) {
                    mnoMapScreen.setWidgetLayoutResource(R.layout.round_more_icon);
                    jsonInfoCat.addPreference(mnoMapScreen);
                    addPreferenceOnScreen(mnoMapScreen, "Added : " + element.getAsJsonObject()
                            .get("mnoname").toString(), element.toString());
                }
                for(JsonElement element : removeMnoArray) {
                    mnoMapScreen.setWidgetLayoutResource(R.layout.round_more_icon);
                    jsonInfoCat.addPreference(mnoMapScreen);
                    addPreferenceOnScreen(mnoMapScreen, "Removed : " + element.getAsJsonObject()
                            .get("mnoname").toString(), element.toString());
                }
            }

            //EpdgUpdate
            if(epdgSettings != null) {
                PreferenceScreen epdgSettingsScreen = getPreferenceManager()
                        .createPreferenceScreen(getContext());
                epdgSettingsScreen.setTitle("EpdgUpdate");
                // Unlike the other sections, the ePDG data is a top-level array, read directly
                // without a parent object.
                JsonArray epdgArray = epdgSettings.getAsJsonArray();
                for(JsonElement element : epdgArray) {
                    epdgSettingsScreen.setWidgetLayoutResource(R.layout.round_more_icon);
                    jsonInfoCat.addPreference(epdgSettingsScreen);
                    addPreferenceOnScreen(epdgSettingsScreen, element.getAsJsonObject()
                            .get("mnoname").toString(), element.toString());
                }
            }
            fillUi();
        }

        public synchronized void update() {
            PreferenceCategory imsInfoCat = (PreferenceCategory)
                    findPreference(R.string.ims_info_cat);
            imsInfoCat.removeAll();

            // Without a manager the category stays empty and fillUi is not reached, so the summary
            // rows keep their earlier text.
            if(mImsManager == null) return;

            ImsRegistration[] regList = mImsManager.getRegistrationInfo();
            // Only the first registration's profile name is checked; a registration list whose
            // first profile has no name counts as not registered.
            if(ImsSettingsUtility.isNullOrEmpty(regList)
                    || ImsSettingsUtility.isNullOrEmpty(regList[0].getImsProfile().getName())) {
                Log.e(LOG_TAG, "no profiles are registered");
                Preference pref = new Preference(getActivity());
                pref.setTitle("(no profiles are registered)");
                imsInfoCat.addPreference(pref);
                mIMSRegi = false;
                mServicesList.clear();
                //call fill ui to reset existing data
                fillUi();
                return ;
            }

            mIMSRegi = true;
            mServicesList.clear();
            // Each registration gets its own sub-screen titled with its profile name, while its
            // services also join the shared set used for the voice, video and SMS summaries.
            for(ImsRegistration profile : regList) {
                mServicesList.addAll(profile.getServices());

                PreferenceScreen regiInfoCat = getPreferenceManager()
                        .createPreferenceScreen(getContext());
                regiInfoCat.setTitle(profile.getImsProfile().getName());
                regiInfoCat.setWidgetLayoutResource(R.layout.round_more_icon);
                imsInfoCat.addPreference(regiInfoCat);

                // The framework version is the same static value for every registration; it is
                // repeated in each sub-screen.
                addPreferenceOnScreen(regiInfoCat, "Services", profile.getServices());
                addPreferenceOnScreen(regiInfoCat, "Preferred IMPU", profile.getPreferredImpu());
                addPreferenceOnScreen(regiInfoCat, "IMPU", profile.getImpuList());
                addPreferenceOnScreen(regiInfoCat, "IMPI", profile.getImpi());
                addPreferenceOnScreen(regiInfoCat, "Domain", profile.getDomain());
                addPreferenceOnScreen(regiInfoCat, "Framework Version",
                        ImsManager.getImsVersion());
            }
            fillUi();
        }

        private void fillUi() {
            // Before the manager exists the summaries are left alone, since the registration state
            // is unknown.
            if (mImsManager == null) return;
            // Each registration summary is the text "true" or "false" of a flag or a set
            // membership test.
            mIMSRegiPreference.setSummary(Boolean.toString(mIMSRegi));
            mVoiceRegiPreference.setSummary(
                    Boolean.toString(mServicesList.contains("mmtel")));
            mVideoRegiPreference.setSummary(
                    Boolean.toString(mServicesList.contains("mmtel-video")));
            mSMSRegiPreference.setSummary(
                    Boolean.toString(mServicesList.contains("smsip")));
            mImsVersionPreference.setSummary("Framework Version : " + Integer.toString(
                    ImsManager.getImsVersion()));

            if (mRCSVersionPreference != null) {
                mRCSVersionPreference.setSummary("RCS Version : " + mRcsVer);
            }

            // Both rows are filled only when both survived onCreate; they are removed together, so
            // in practice this is one case.
            if(mDmEutranPreference != null && mEvsAvailablePreference != null) {
                mDmEutranPreference.setSummary(getDmEutranValue());
                mEvsAvailablePreference.setSummary(getEvsEnabled());
            }
        }


        private String getDmEutranValue() {
            String value = "Not Available";
            String key = "VOICE_DOMAIN_PREF_EUTRAN";

            // Yields "Not Available" when there is no cursor, no row, or no row's first column
            // contains the key. Otherwise the value is taken from column 1 of the matching row.
            Uri sUri = Uri.parse("content://com.samsung.rcs.dmconfigurationprovider//"+key);
            Cursor cursor = getActivity().getContentResolver().query(sUri, null, null, null, null);
            if(cursor == null) {
                return value;
            }
            if(cursor.moveToFirst()) {
                // Every row is visited, so if several rows match, the last one wins. For example,
                // rows (VOICE_DOMAIN_PREF_EUTRAN, 1) then (VOICE_DOMAIN_PREF_EUTRAN, 3) yield "3".
                for(int position =0; position< cursor.getCount(); position++){
                    if(cursor.getString(0).contains(key)) {
                        value = cursor.getString(1);
                    }
                    cursor.moveToNext();
                }
            }

            // Closed on every path after a cursor was returned; the null case returns before this
            // point.
            cursor.close();
            return value;
        }

        private JsonElement getDetailedInfo(JsonElement root, String parent, String child) {
            JsonElement returnValue = null;
            // The section lookups in jsonUpdate check for null themselves, but here too a null
            // root yields null.
            if(root == null) return returnValue;
            try {
                // epdgsettings is a top-level array
                if("epdgsettings".equals(parent))
                    returnValue = root.getAsJsonObject().getAsJsonArray("epdgsettings");
                else if(child != null)
                    returnValue = root.getAsJsonObject().getAsJsonObject(parent).getAsJsonArray(child);
                else
                    returnValue = root.getAsJsonObject().getAsJsonObject(parent);
            } catch(Exception e) {
                // Any missing member or type mismatch, such as a NullPointerException from a
                // missing parent object, is logged and turns into a null result.
                Log.e(LOG_TAG, e.toString());
            }
            return returnValue;
        }

        private boolean isValidJsonElement(JsonElement element) {
            boolean isValid = true;
            // JSON null, an empty object and an empty array all count as no value. For example, {}
            // is false and {"a":1} is true.
            if(element == null || element.isJsonNull())
                isValid = false;
            else if(element.toString().equals("{}") || element.toString().equals("[]"))
                isValid = false;

            return isValid;
        }

        private JsonElement getImsUpdate() {
           // The OMC path falls back from persist.sys.omcnw_path to persist.sys.omc_path and then
           // to /system/csc. The etc path falls back to that OMC path.
           String omc_confpath = SemSystemProperties.get("persist.sys.omcnw_path",
                   SemSystemProperties.get("persist.sys.omc_path", "/system/csc"));
           String etc_confpath = SemSystemProperties.get("persist.sys.omc_etcpath", omc_confpath);

           boolean isOmcSupport =
                   "true".equals(SemSystemProperties.get("persist.sys.omc_support", "false"));

           String FILENAME = "/system/csc/imsupdate.json";
           // The default file under /system/csc is replaced only when OMC support is on and the
           // OMC path lies outside /system/csc. In that case the OMC file is used if it exists,
           // and otherwise the etc path, which is not checked for existence here.
           if (isOmcSupport && !omc_confpath.contains("/system/csc")) {
               final String omcFile = omc_confpath + "/imsupdate.json";
               if (new File(omcFile).exists()) FILENAME = omcFile;
               else FILENAME = etc_confpath + "/imsupdate.json";
           }

           File jsonFile = new File(FILENAME);
           // A missing or zero-length file returns null without attempting a parse.
           if(jsonFile.exists() && jsonFile.length() > 0) {
               // try-with-resources closes the reader and the stream even when parsing fails.
               try (FileInputStream fis = new FileInputStream(jsonFile.getAbsolutePath());
                    JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(fis)))) {
                   return new JsonParser().parse(reader);
               } catch (Exception e) {
                   e.printStackTrace();
                   Log.e(LOG_TAG, "parsing failed");
               }
           }
           return null;
        }
        private String getEvsEnabled() {
            List<ImsProfile> profiles = null;
            ImsProfile profile = null;

            if(mImsManager != null) {
                // Queries the profiles of the current slot. The result is "Not Available" when
                // there is no manager or the query returns null.
                profiles = ImsSettingsUtility
                        .queryImsProfile(ImsSettingsUtility.getCurrentPhoneId(), mImsManager);
            }

            if(profiles != null) {
                profile = profiles.get(0);
            }

            String evsValue = "Not Available";

            if(profile != null) {
                // Both conditions must hold: the EVS flag equals 1 and the audio codec string
                // contains "EVS". For example, a flag of 1 with codec "AMR-WB" shows "Disabled".
                evsValue = (profile.getEnableEvsCodec() == 1  && profile.getAudioCodec().contains("EVS"))
                        ? "Enabled" : "Disabled";
            }

            return evsValue;
        }

        private void removePreferenceByOperator(String omcCode) {
            // The RCS version row survives only for the CHM, CBK and CHC codes; the comparison
            // ignores case.
            if(!"CHM".equalsIgnoreCase(omcCode) && !"CBK".equalsIgnoreCase(omcCode)
                    && !"CHC".equalsIgnoreCase(omcCode)) {
                getPreferenceScreen().removePreference(findPreference(R.string.rcs_ver));
            }
        }
    }

    private ImsManager.ConnectionListener imsConnectionlistener = new ImsManager.ConnectionListener() {
        @Override
        public void onConnected() {
            Log.d(LOG_TAG, "onConnected: ImsManager is ready");
            // Rebuilding once connected gives the fragment data from the service when it is ready.
            // A hidden or detached fragment is skipped, since the next onResume rebuilds it
            // anyway.
            if(mFragment.isAdded() && !mFragment.isHidden()) mFragment.onResume();
        }

        @Override
        public void onDisconnected() {
            Log.d(LOG_TAG, "onDisconnected: ImsManager is disconnected");
        }
    };

    /**
     * Callbacks come on a binder thread, so the screen is rebuilt on the UI thread.
     */
    IImsRegistrationListener mRegListener = new IImsRegistrationListener.Stub() {
        @Override
        public void onRegistered(ImsRegistration regiInfo) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mFragment.isAdded() && !mFragment.isHidden()) {
                        // An already-registered fragment rebuilds both categories; otherwise only
                        // the registration category is refreshed.
                        if(mFragment.mIMSRegi)
                            mFragment.onResume();
                        else {
                            // update() sets this flag again from the registration list, so the
                            // assignment does not decide what is shown.
                            mFragment.mIMSRegi = true;
                            mFragment.update();
                        }
                    }
                }
            });
        }

        @Override
        public void onDeregistered(ImsRegistration regiInfo,
                ImsRegistrationError regiErrorInfo) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mFragment.isAdded() && !mFragment.isHidden()) {
                        // As with onRegistered, update() recomputes the flag from the manager's
                        // current registration list.
                        mFragment.mIMSRegi = false;
                        mFragment.update();
                    }
                }
            });
        }
    };

    private String getRcsVer(Context context) {
        // The value is read from the first row of this URI, and the column named by the rcs_ver
        // string resource holds the version.
        String SCONTENT_IMS_INFO = "content://com.sec.ims.settings/ims_info/rcs_ver";
        String rcsVersion = null;
        ContentValues contentValues = new ContentValues();

        Log.d(LOG_TAG,"getRcsVer: ");
        // get cursor
        Cursor c = context.getContentResolver()
                .query(Uri.parse(SCONTENT_IMS_INFO), null, null, null, null);

        if (c==null) {
            // A null cursor or an empty result gives null, which onCreate stores into mRcsVer.
            return rcsVersion;
        }
        else if (c.getCount()==0) {
            Log.d(LOG_TAG,"getRcsVer: not found");
            c.close();
            return rcsVersion;
        }
        else if (c.moveToFirst()) {
            // The whole first row is copied so that the version column can be read by name below.
            DatabaseUtils.cursorRowToContentValues(c, contentValues);
        }
        // If moveToFirst fails on a non-empty cursor, the values stay empty and this returns null.
        rcsVersion = contentValues.getAsString(getString(R.string.rcs_ver));
        c.close();
        return rcsVersion ;
    }
}
