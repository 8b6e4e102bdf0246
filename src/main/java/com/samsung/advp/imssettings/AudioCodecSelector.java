/*
 * Hosts a settings screen for choosing a profile's audio codecs and for toggling a floating
 * codec-info widget. The activity creates one AudioCodecFragment, connects a fresh ImsManager on
 * every resume and disconnects it on pause, and it shows or hides the fragment instead of
 * rebuilding it. The fragment loads an IMS profile into a static field and draws one checkbox per
 * codec from a list saved in shared preferences. It writes selection changes into that profile,
 * and fillList redraws the widgets after each change. Changes reach the system only when the
 * menu's Save item passes the profile to ImsSettingsUtility.updateProfile.
 */
package com.samsung.advp.imssettings;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.sec.ims.ImsManager;
import com.sec.ims.settings.ImsProfile;

public class AudioCodecSelector extends PreferenceActivity {

    public static final String LOG_TAG = AudioCodecSelector.class.getSimpleName();

    private AudioCodecFragment mFragment;
    /**
     * When the service connects while the fragment is on screen, this re-runs the fragment's
     * onResume; that onResume only calls the superclass.
     */
    private ImsManager.ConnectionListener imsConnectionListener = new ImsManager.ConnectionListener() {
        @Override
        public void onConnected() {
            Log.d(LOG_TAG, "onConnected: ImsManager is ready");
            if (mFragment.isAdded() && !mFragment.isHidden()) {
                mFragment.onResume();
            }
        }

        @Override
        public void onDisconnected() {
            Log.d(LOG_TAG, "onDisconnected: ImsManager is disconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per activity instance; onResume attaches it, and later resumes only show it
        // again.
        mFragment = new AudioCodecFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 3 is the only custom id, and onOptionsItemSelected matches on it.
        MenuItem item = menu.add(Menu.NONE, 3, Menu.NONE, "Save");
        item.setIcon(android.R.drawable.ic_menu_save);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 3:
                // Pushes the edited static profile, then redraws the lists from the profile and
                // the saved codec list.
                ImsSettingsUtility.updateProfile(getApplicationContext(), AudioCodecFragment.mProfile);
                mFragment.fillList();
                Toast.makeText(getApplicationContext(), "Save", Toast.LENGTH_SHORT).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The phone id is read on each resume, so each visit connects a manager for the phone
        // current at that moment.
        mFragment.mImsManager = new ImsManager(this, imsConnectionListener, ImsSettingsUtility.getCurrentPhoneId());
        mFragment.mImsManager.connectService();

        // A fragment hidden by onPause is shown again; otherwise it is placed into the content
        // view.
        if (mFragment.isAdded() && mFragment.isHidden()) {
            getFragmentManager().beginTransaction().show(mFragment).commit();
        } else {
            getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // onResume connects a new manager each time.
        if(mFragment.mImsManager != null) {
            mFragment.mImsManager.disconnectService();
        }
        // Hiding keeps the fragment and its preference tree for the next resume.
        if(mFragment.isAdded()) {
            getFragmentManager().beginTransaction().hide(mFragment).commit();
        }
    }

    /**
     * Stores one string in the private imssetting file; each profile's full codec list is kept
     * here under audio_codec plus the profile name.
     */
    private static void setPref(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences("imssetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Returns an empty string for a missing key, which fillList treats as not yet saved.
     */
    private static String getPref(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("imssetting", Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    public static class AudioCodecFragment extends SummaryPreferenceFragment
            implements Preference.OnPreferenceChangeListener {

        /**
         * Set by the activity on every resume; the fragment never assigns it.
         */
        private ImsManager mImsManager = null;
        private PreferenceGroup mAudioCodecSelector;
        private PreferenceCategory catCodec;
        /**
         * Static so the widget service's close button can uncheck it; onCreate replaces it with a
         * new switch each time the fragment is created.
         */
        public static SwitchPreference mCodecWidgetPref;
        /**
         * Static, so it is shared by all fragment instances and outlives the fragment; the
         * activity's Save item reads it directly.
         */
        private static ImsProfile mProfile;
        /**
         * The selected codecs, comma-separated, rebuilt on each codec change.
         */
        private StringBuffer mCodecList;
        /**
         * True when the profile's codec list equals the saved full list; it sets the check-all
         * box.
         */
        private boolean mIsAllChecked;

        public AudioCodecFragment(){
            mIsAllChecked = false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.audio_codec_preference);

            mAudioCodecSelector = (PreferenceGroup)findPreference(R.string.audio_codec_selector);

            mCodecWidgetPref = new SwitchPreference(getActivity());

            mCodecList = new StringBuffer();

            // The profile id arrives as a string extra named profileKey. A missing extra or a
            // non-numeric value is only logged and leaves mProfile as it was, which is null on
            // first use. In that case fillList draws only the widget switch.
            try {
                Intent i = getActivity().getIntent();
                String profileKey = i.getExtras().getString("profileKey");
                int id = Integer.parseInt(profileKey);
                mProfile = ImsSettingsUtility.getProfile(getActivity(), id);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }

            // Shows the preference screen's title in the action bar when the XML gives one.
            final CharSequence title = getPreferenceScreen().getTitle();
            if (title != null && title.length() > 0) {
                ActionBar bar = getActivity().getActionBar();
                if (bar != null) {
                    bar.setTitle(title);
                }
            }

            fillList();
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            super.onPreferenceChange(preference, newValue);

            String key = preference.getKey();
            // When a single codec box changes, the whole selection is recomputed by walking every
            // codec box in catCodec.
            if (key.startsWith("codecKey:")) {
                if (preference instanceof CheckBoxPreference) {
                    mCodecList = new StringBuffer();

                    for (int i = 0; i < catCodec.getPreferenceCount(); i++) {
                        Preference pref = catCodec.getPreference(i);

                        // The key text after the colon is the codec name; EVS also toggles the
                        // profile's separate EVS flag.
                        if (pref instanceof CheckBoxPreference && pref.getKey().startsWith("codecKey:")) {
                            String[] codecArray = pref.getKey().split(":");
                            if (((CheckBoxPreference) pref).isChecked()) {
                                if (codecArray[1].equals("EVS")) {
                                    mProfile.setEnableEvsCodec(true);
                                }

                                mCodecList.append(codecArray[1]).append(",");
                            } else if (!((CheckBoxPreference) pref).isChecked()) {
                                if (codecArray[1].equals("EVS")) {
                                    mProfile.setEnableEvsCodec(false);
                                }
                                mIsAllChecked = false;
                            }
                        }
                    }

                    // Drops the trailing separator, so checked A and B give A,B, and then A,B. An
                    // empty list has lastIndex -1 and is left as it is.
                    int lastIndex = mCodecList.length() - 1;
                    if (lastIndex > 0 && mCodecList.toString().charAt(lastIndex) == ',') {
                        mCodecList.deleteCharAt(lastIndex);
                    }
                    // Stores the selection in the profile and redraws; nothing reaches the system
                    // until Save.
                    mProfile.put("audio_codec", mCodecList.toString());
                    fillList();
                } else {
                    // A codecKey preference that isn't a checkbox rejects the change.
                    return false;
                }
            } else if (key.startsWith("codecList")) { //when save data
                mProfile.put("audio_codec", newValue);
                setPref(getContext(), "audio_codec" + mProfile.getName(), (String) newValue);

                mCodecList = new StringBuffer((String) newValue);
                if (!mCodecList.toString().contains("EVS")) {
                    mProfile.setEnableEvsCodec(false);
                } else if (mCodecList.toString().contains("EVS")) {
                    mProfile.setEnableEvsCodec(true);
                }

                fillList();

            } else if (key.equals("checkall")) {
                // Sets every codec box to the check-all state; EVS is matched by title, which
                // fillList sets to the codec name.
                if (((CheckBoxPreference) preference).isChecked()) {
                    mIsAllChecked = true;
                } else {
                    mIsAllChecked = false;
                }

                for (int i = 0; i < catCodec.getPreferenceCount(); i++) {
                    Preference pref = catCodec.getPreference(i);

                    if (pref instanceof CheckBoxPreference && pref.getKey().startsWith("codecKey:")) {
                        if (mIsAllChecked) {
                            if(pref.getTitle().toString().equals("EVS")){
                                mProfile.setEnableEvsCodec(true);
                            }

                            ((CheckBoxPreference) pref).setChecked(true);
                        } else {
                            if(pref.getTitle().toString().equals("EVS")){
                                mProfile.setEnableEvsCodec(false);
                            }

                            ((CheckBoxPreference) pref).setChecked(false);
                        }
                    }
                }

                // Checking all restores the saved full list into the profile; unchecking sets the
                // profile's codec list to an empty string.
                if(mIsAllChecked == true) {
                    String codecTemp = getPref(getContext(), "audio_codec" + mProfile.getName());

                    mCodecList = new StringBuffer(codecTemp);
                    mProfile.put("audio_codec", codecTemp);
                } else if (mIsAllChecked == false) {
                    mCodecList = new StringBuffer("");
                    mProfile.put("audio_codec", "");
                }

                fillList();
            } else {
                // Other keys are copied into the profile: a checkbox value as the text true or
                // false, and other values as strings.
                try {
                    if (preference instanceof CheckBoxPreference) {
                        Log.d(LOG_TAG, "CheckBoxPreference save as true or false string");
                        mProfile.put(key, ((Boolean) newValue).toString());
                    } else {
                        mProfile.put(key, (String) newValue);
                    }
                } catch (ClassCastException cce) {
                    // A non-string value from a non-checkbox preference is cast to Boolean and
                    // stored as 1 or 0.
                    mProfile.put(key, ((Boolean) newValue).booleanValue() ? 1 : 0);
                }
            }

            return true;
        }

        /**
         * Rebuilds the codec widgets from mProfile and the saved list; it is synchronized so that
         * two rebuilds on one fragment don't interleave.
         */
        private synchronized void fillList() {
            PreferenceGroup prefGroup = (PreferenceGroup) findPreference("audio_codec_selector");

            if (mProfile != null) {
                // Adds a category titled with the MNO name, with the profile's current codec list
                // as a summary.
                PreferenceCategory category = new PreferenceCategory(getContext());
                category.setTitle(mProfile.getMnoName());
                prefGroup.addPreference(category);

                Preference pref = new Preference(getContext());
                pref.setSummary(mProfile.getAudioCodec());
                category.addPreference(pref);

                // Clears the widgets from the previous rebuild so repeated calls don't duplicate
                // them.
                mAudioCodecSelector.removeAll();
                mAudioCodecSelector.setRecycleEnabled(false);

                // On the first visit for a profile, the saved full list is seeded from the
                // profile's current codecs, so check-all starts checked.
                String codecTemp = getPref(getContext(), "audio_codec" + mProfile.getName());
                if(codecTemp.equals("")) {
                    setPref(getContext(), "audio_codec" + mProfile.getName(), mProfile.getAudioCodec());
                    codecTemp = getPref(getContext(), "audio_codec" + mProfile.getName());
                }

                // Check-all is checked only when the selection equals the saved list exactly,
                // order included: saved A,B with profile B,A leaves it unchecked.
                if(mProfile.getAudioCodec().equals(codecTemp)){
                    mIsAllChecked = true;
                } else {
                    mIsAllChecked = false;
                }

                EditTextPreference listPref = new EditTextPreference(getContext());
                listPref.setTitle("Audio Codec CheckBox Editor");
                listPref.setText(codecTemp);
                listPref.setSummary(codecTemp);
                listPref.setKey("codecList");
                // Not persistent, because onPreferenceChange keeps the value in the profile and
                // the imssetting file.
                listPref.setPersistent(false);
                listPref.setOnPreferenceChangeListener(this);
                mAudioCodecSelector.addPreference(listPref);

                catCodec = new PreferenceCategory(getActivity());
                catCodec.setTitle("Audio Codec Selector");
                catCodec.setPersistent(false);
                catCodec.setRecycleEnabled(false);
                mAudioCodecSelector.addPreference(catCodec);

                codecTemp = getPref(getContext(), "audio_codec" + mProfile.getName());

                // Each saved codec gets a box, checked when it appears in the profile's list. With
                // saved AMR-WB,EVS and profile EVS, AMR-WB is unchecked and EVS is checked. An
                // empty saved list splits into one empty name, which gives one untitled box.
                String[] savedCodecs = codecTemp.split(",");
                String[] profileCodecs = mProfile.getAudioCodec().split(",");

                CheckBoxPreference cbp = new CheckBoxPreference(getActivity());
                cbp.setPersistent(false);
                cbp.setRecycleEnabled(false);
                cbp.setKey("checkall");

                if(mIsAllChecked == true) {
                    cbp.setChecked(true);
                } else if(mIsAllChecked == false) {
                    cbp.setChecked(false);
                }

                cbp.setTitle("CHECK ALL");
                cbp.setOnPreferenceChangeListener(this);
                catCodec.addPreference(cbp);

                for (String codec : savedCodecs) {
                    cbp = new CheckBoxPreference(getActivity());
                    cbp.setPersistent(false);
                    cbp.setRecycleEnabled(false);

                    // A match breaks out before the next comparison, so a box is checked exactly
                    // when some profile entry equals the codec.
                    for (String s : profileCodecs) {
                        if (s.equals(codec)) {
                            cbp.setChecked(true);
                            break;
                        } else {
                            cbp.setChecked(false);
                        }
                    }

                    // The codecKey: prefix routes changes to the first branch of
                    // onPreferenceChange, which splits the suffix back out as the codec name.
                    cbp.setKey("codecKey:" + codec);
                    cbp.setTitle(codec);
                    cbp.setOnPreferenceChangeListener(this);
                    catCodec.addPreference(cbp);
                }
            }

            mCodecWidgetPref.setTitle("Audio Codec Info Diplay");
            // Click listeners run after the switch toggles, so isChecked is the new state: on
            // starts the overlay service and off stops it.
            mCodecWidgetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SwitchPreference onoff = (SwitchPreference) preference;

                    if(onoff.isChecked() == true) {
                        getContext().startService(new Intent(getContext(), AudioCodecWidgetService.class));
                        mCodecWidgetPref.setChecked(true);
                    } else {
                        getContext().stopService(new Intent(getContext(), AudioCodecWidgetService.class));
                        mCodecWidgetPref.setChecked(false);
                    }
                    return true;
                }
            });
            // A high order keeps the switch after the codec widgets.
            mCodecWidgetPref.setOrder(999);
            mAudioCodecSelector.addPreference(mCodecWidgetPref);
        }
    }

}
