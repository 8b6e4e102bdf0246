/*
 * Edits one IMS profile through a preference screen and saves it only after it passes validation.
 * The activity connects an ImsManager for the current phone on each resume and disconnects it on
 * pause. It keeps one preference fragment and shows or hides that fragment across the lifecycle.
 * The fragment's onCreate picks the preference XML, loads the profile named by the "id" extra into
 * the static mProfile and removes preferences that the SIM operator numeric does not use. fillUi
 * copies profile values into the widgets, and onPreferenceChange writes each edit back and sets
 * mIsChanged. validateAndSave runs on Back, on Save and in onStop, and writes the profile through
 * ImsSettingsUtility only when mIsChanged is set.
 */
package com.samsung.advp.imssettings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SemSystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.samsung.advp.imssettings.utils.ITelephonyManager;
import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.samsung.advp.imssettings.utils.TelephonyManagerWrapper;
import com.samsung.android.feature.SemCscFeature;
import com.sec.ims.ImsManager;
import com.sec.ims.settings.DebugConfiguration;
import com.sec.ims.settings.ImsProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The activity owns the lifecycle, the options menu, validation and persistence. The nested
 * fragment owns the widgets and the mapping between preference keys and profile fields. Both sides
 * share mProfile, mCode and mImsProfileEditorKey through static fields, and the activity reads the
 * fragment's private mIsChanged directly.
 */
public class ImsProfileEditor extends PreferenceActivity {

    public static final String LOG_TAG = ImsProfileEditor.class.getSimpleName();

    /**
     * Menu ids run from Menu.FIRST to Menu.FIRST + 4. onOptionsItemSelected dispatches on them,
     * and its guard treats MENU_SAVE differently from the four registration ids.
     */
    private static final int MENU_MANUAL_REGISTER = Menu.FIRST;
    private static final int MENU_MANUAL_DEREGISTER = Menu.FIRST + 1;
    private static final int MENU_MANUAL_REGISTER_ETERNAL = Menu.FIRST + 2;
    private static final int MENU_MANUAL_DEREGISTER_ETERNAL = Menu.FIRST + 3;
    private static final int MENU_SAVE = Menu.FIRST + 4;

    /**
     * These three fields are static and shared by every instance of the editor. The nested
     * fragment reads them directly. A failed profile load leaves mProfile null.
     */
    private static ImsProfile mProfile;
    /**
     * The raw "id" extra exactly as received, before parsing. onPreferenceClick forwards this
     * string, not the parsed int, to AudioCodecSelector under "profileKey".
     */
    private static String mImsProfileEditorKey = null;
    /**
     * The intent's MIME type. Only null, "all" and "limited" are tested: null or "all" selects the
     * full preference XML, and "limited" trims the menu, empties "limited_category" and can lock
     * the Enabled setting.
     */
    private static String mCode = null;

    /**
     * Chooses addProfile over updateProfile when a changed profile is saved. The fragment's
     * onCreate resets it to false before each load.
     */
    private boolean bAddProfile = false;
    private ImsManager mImsManager;
    /**
     * Created once per activity instance. onResume and onPause reuse this same object through show
     * and hide, so its widgets and its mIsChanged flag survive a pause.
     */
    private ImsProfileEditorPreferenceFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getType returns null when the launching intent carries no type, which the fragment
        // treats like "all".
        mCode = getIntent().getType();

        // The fragment is only constructed here. onResume attaches it, so mProfile is not loaded
        // until the first resume commits the transaction.
        mFragment = new ImsProfileEditorPreferenceFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new ImsManager is built for the current phone id on every resume and released in
        // onPause, so register and deregister calls only work between those two callbacks.
        mImsManager = new ImsManager(this, new ImsManager.ConnectionListener() {
            @Override
            public void onConnected() {
                Log.d(LOG_TAG, "onConnected: ImsManager is ready");
                // When the service binds, this re-runs the fragment's onResume so fillUi refreshes
                // against the connected manager. It does so only while the fragment is attached
                // and visible; a hidden fragment is refreshed by the next show.
                if (mFragment.isAdded() && !mFragment.isHidden()) {
                    mFragment.onResume();
                }
            }

            @Override
            public void onDisconnected() {
                Log.d(LOG_TAG, "onDisconnected: ImsManager is disconnected");
            }
        }, ImsSettingsUtility.getCurrentPhoneId());
        mImsManager.connectService();

        // After a pause the fragment is still added but hidden, so showing it keeps its state. The
        // first resume takes the replace path, which attaches the fragment to the content view.
        if (mFragment.isAdded() && mFragment.isHidden()) {
            getFragmentManager().beginTransaction().show(mFragment).commit();
        } else {
            getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment)
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mImsManager != null) {
            // Paired with connectService in onResume; the null check covers a pause that arrives
            // before any resume has built the manager.
            mImsManager.disconnectService();
        }
        if (mFragment.isAdded()) {
            // Hiding instead of removing keeps the fragment's preference objects and mIsChanged,
            // which validateAndSave in onStop reads after the pause.
            getFragmentManager().beginTransaction().hide(mFragment).commit();
        }
    }

    @Override
    protected void onStop() {
        Log.i(LOG_TAG, "onStop()");
        // Leaving the screen by any route tries to save. An invalid profile is not written, and
        // its error dialog is shown instead. Without a loaded profile there is nothing to save.
        if (mProfile != null) {
            validateAndSave();
        }
        super.onStop();
    }

    /**
     * Returning false when no profile loaded means no menu is shown. Save is always added first.
     * For example, with mCode "limited" and isKor() true, only Save appears. For profile id 3 in
     * any other mode all five items appear, and for id -1 only Save appears.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (mProfile == null) {
            return false;
        }
        menu.add(Menu.NONE, MENU_SAVE, 0, "Save")
                .setIcon(android.R.drawable.ic_menu_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if ("limited".equals(mCode) && ImsSettingsUtility.isKor()) {
            return true;
        } else if (mProfile.getId() >= 0) {
            // The four registration items need a non-negative profile id because they pass that id
            // to ImsManager or persist it right away.
            menu.add(Menu.NONE, MENU_MANUAL_REGISTER, 0, "Manual register");
            menu.add(Menu.NONE, MENU_MANUAL_DEREGISTER, 0, "Manual deregister");
            menu.add(Menu.NONE, MENU_MANUAL_REGISTER_ETERNAL, 0, "Eternal register");
            menu.add(Menu.NONE, MENU_MANUAL_DEREGISTER_ETERNAL, 0, "Eternal deregister");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This guard runs before the switch. A profile id below zero, or the "limited" mode where
        // isKor() holds, reaches only Save below, the one item the menu shows in those states.
        if (mProfile == null || (item.getItemId() != MENU_SAVE && (mProfile.getId() < 0 ||
                ("limited".equals(mCode) && ImsSettingsUtility.isKor())))) {
            return super.onOptionsItemSelected(item);
        }
        // Reached only with a loaded profile, and for the registration ids only when the same
        // conditions that put them in the menu hold.
        switch (item.getItemId()) {
            case MENU_MANUAL_DEREGISTER:
                Log.i(LOG_TAG, "MENU_MANUAL_DEREGISTER");
                if (mImsManager != null) {
                    // Both ImsManager calls take a one-element list holding this profile's id. The
                    // null check skips the call if no manager was built.
                    mImsManager.deregisterProfile(Arrays.asList(mProfile.getId()), true);
                }
                break;
            case MENU_MANUAL_REGISTER:
                Log.i(LOG_TAG, "MENU_MANUAL_REGISTER");
                if (mImsManager != null) {
                    mImsManager.registerProfile(Arrays.asList(mProfile.getId()));
                }
                break;
            case MENU_MANUAL_REGISTER_ETERNAL:
                Log.i(LOG_TAG, "MENU_MANUAL_REGISTER_ETERNAL");
                // The two eternal items change the profile's enable state (2 or 0) and persist it
                // at once through updateProfile. This path skips validateAndSave and ignores
                // mIsChanged.
                mProfile.enable(2);
                ImsSettingsUtility.updateProfile(this, mProfile);
                break;
            case MENU_MANUAL_DEREGISTER_ETERNAL:
                Log.i(LOG_TAG, "MENU_MANUAL_DEREGISTER_ETERNAL");
                mProfile.enable(0);
                ImsSettingsUtility.updateProfile(this, mProfile);
                break;
            // The activity finishes only on a valid save. On failure the error dialog stays over
            // the editor so the user can correct the field.
            case MENU_SAVE:
                if (validateAndSave()) {
                    finish();
                }
                break;
        }
        // Every handled item also falls through to the superclass, and its result is what gets
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is consumed (true) whether or not validation passes, so an invalid profile keeps the
     * user on the screen with the error dialog. Without a loaded profile, Back behaves as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mProfile == null) {
            return super.onKeyDown(keyCode, event);
        }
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
     * Runs checks in a fixed order and reports only the first failure, as a dialog, then returns
     * false: name, PDN present, at least one network, a non-empty service set for every network,
     * PDN in the allowed list, every IMPU a sip or tel URI. Returning true means the profile is
     * valid. It does not mean anything was written, because writing also needs
     * mFragment.mIsChanged.
     */
    private boolean validateAndSave() {
        // A null or empty name skips all other checks and falls through to the name error at the
        // end of the method.
        if (mProfile.getName() != null && !mProfile.getName().equals("")) {
            if (mProfile.getPdn() == null || mProfile.getPdn().isEmpty()) {
                showDialog("The PDN field cannot be empty.");
                return false;
            } else if (mProfile.getNetworkSet().size() == 0) {
                showDialog("The Network field cannot be empty.");
                return false;
            }

            // One empty service set is enough to fail. The message names that network through
            // ImsProfile.getNetworkName of its integer key.
            for (Map.Entry<Integer, Set<String>> e : mProfile.getAllServiceSet().entrySet()) {
                if (e.getValue().isEmpty()) {
                    showDialog(String.format(Locale.US, "Service for network \"%s\" is empty.",
                            ImsProfile.getNetworkName(e.getKey())));
                    return false;
                }
            }

            // Exact, case-sensitive match: "ims" passes, "IMS" and "ims " fail with the
            // unsupported-PDN dialog.
            List<String> pdns = new ArrayList<String>(
                    Arrays.asList("internet", "ims", "emergency", "wifi", "xcap", "default"));

            String pdn = mProfile.getPdn();
            if (!pdns.contains(pdn)) {
                showDialog("Unsupported PDN [" + pdn + "]");
                return false;
            }

            for (String entry : mProfile.getImpuList()) {
                Uri uri = Uri.parse(entry);
                if (!uri.isHierarchical() &&
                    ("sip".equals(uri.getScheme()) || "tel".equals(uri.getScheme()))) {
                    continue;
                }
                showDialog("IMPU must be a valid URI");
                return false;
            }

            // Only a profile edited through the fragment is written, so opening and leaving an
            // untouched profile persists nothing.
            if (mFragment.mIsChanged) {
                Log.i(LOG_TAG, "===== update pforile =====");
                if (bAddProfile) {
                    ImsSettingsUtility.addProfile(this, mProfile);
                } else {
                    ImsSettingsUtility.updateProfile(this, mProfile);
                }
            }
            // Validation passed, so callers such as Save and Back treat the edit as done and
            // finish.
            return true;
        }
        showDialog("The Name field cannot be empty.");
        return false;
    }

    /**
     * Each failed check shows a fresh NotValidDialogFragment under the tag "NotValidAlert". Its OK
     * and EXIT buttons call back into doPositiveClick and doNegativeClick.
     */
    void showDialog(String title) {
        DialogFragment newFragment = NotValidDialogFragment.newInstance(title);
        newFragment.show(getFragmentManager(), "NotValidAlert");
    }

    /**
     * OK only logs; the dialog closes and the user stays in the editor to correct the field.
     */
    public void doPositiveClick() {
        Log.i(LOG_TAG, "Positive click!");
    }

    /**
     * EXIT finishes the activity without the Save path. The save attempt in onStop still runs as
     * the activity stops.
     */
    public void doNegativeClick() {
        Log.i(LOG_TAG, "Negative click!");
        finish();
    }

    /**
     * Reads a per-SIM setting from a content provider rather than from mProfile. The URI fragment
     * selects the slot, for example "#simslot1" for phone id 1. The result is true only when
     * column 1 of the first row is "1". A null cursor, an empty result or any other text gives
     * false.
     */
    private static boolean getSmsOverIp(Context context) {
        Uri uri = Uri.parse("content://com.samsung.rcs.dmconfigurationprovider/omadm/./3GPP_IMS/sms_over_ip_network_indication");
        Uri.Builder builder = uri.buildUpon();
        // Builds the same slot fragment as setSmsOverIp, so a read and a write for one phone id
        // address the same row.
        builder.fragment("simslot" + ImsSettingsUtility.getCurrentPhoneId());
        Uri url = builder.build();
        Cursor cursor = context.getContentResolver().query(url, null, null, null, null);
        if (cursor == null) {
            Log.d(LOG_TAG, "cursor is null");
            return false;
        }
        boolean boolValue = false;
        if (cursor.moveToFirst()) {
            boolValue = "1".equals(cursor.getString(1));
        }
        cursor.close();
        return boolValue;
    }

    /**
     * Writes "1" or "0" under "sms_over_ip_network_indication" to the same per-slot URI that
     * getSmsOverIp reads. The value goes to the provider right away, outside mProfile and outside
     * validateAndSave.
     */
    private static void setSmsOverIp(Context context, boolean checked) {
        Uri uri = Uri.parse("content://com.samsung.rcs.dmconfigurationprovider/omadm/./3GPP_IMS/sms_over_ip_network_indication");
        Uri.Builder builder = uri.buildUpon();
        builder.fragment("simslot" + ImsSettingsUtility.getCurrentPhoneId());
        Uri url = builder.build();
        ContentValues values = new ContentValues();
        values.put("sms_over_ip_network_indication", checked ? "1" : "0");
        context.getContentResolver().insert(url, values);
    }

    /**
     * An error dialog whose title is the validation message. Its buttons cast the host activity to
     * ImsProfileEditor, so it can only be shown from this activity.
     */
    public static class NotValidDialogFragment extends DialogFragment {
        /**
         * The title travels in the arguments bundle, which DialogFragment keeps across recreation,
         * so a rebuilt dialog shows the same message.
         */
        public static NotValidDialogFragment newInstance(String title) {
            NotValidDialogFragment fragment = new NotValidDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // getActivity() is read when the button is clicked, so the callback
                        // reaches the activity that currently hosts the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            ((ImsProfileEditor) getActivity()).doPositiveClick();
                        }
                    })
                    .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((ImsProfileEditor) getActivity()).doNegativeClick();
                        }
                    })
                    .create();
        }
    }

    /**
     * Binds the preference widgets to the static mProfile. onCreate builds and prunes the screen
     * and loads the profile, onResume and onConnected refresh it through fillUi, and
     * onPreferenceChange writes each edit into mProfile. Widgets whose keys are missing from the
     * chosen XML stay null after the lookups.
     */
    public static class ImsProfileEditorPreferenceFragment extends SummaryPreferenceFragment
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        /**
         * The host activity, cast in onCreate; used to reset bAddProfile before each load.
         */
        private ImsProfileEditor mEditor;
        private EditTextPreference mImpi;
        private EditTextPreference mImpu;
        private EditTextPreference mDomain;
        private ListPreference mEnabled;
        private PreferenceGroup mService;
        private PreferenceGroup mNetworkEnabled;
        private EditTextPreference mPriority;
        private EditTextPreference mAuthName;
        private EditTextPreference mPassword;
        private EditTextPreference mPcscf;
        private ListPreference mPcscfPref;
        private EditTextPreference mSipPort;
        private ListPreference mTransport;
        private ListPreference mRegiAlgo;
        private EditTextPreference mTimer1;
        private EditTextPreference mTimer2;
        private EditTextPreference mTimer4;
        private EditTextPreference mTimerE;
        private EditTextPreference mTimerF;
        private CheckBoxPreference mIpsec;
        private EditTextPreference mSaClientPort;
        private EditTextPreference mSaServerPort;
        private ListPreference mEncAlgo;
        private ListPreference mAuthAlgo;
        private CheckBoxPreference mEmergencySupport;
        private EditTextPreference mRPort;
        private CheckBoxPreference mRegEnabled;
        private EditTextPreference mIsSoftphoneEnabled;
        private CheckBoxPreference mEnableEVSCodec;
        private EditTextPreference mDiscontinuousTransmission;
        private EditTextPreference mDTXRecv;
        private EditTextPreference mHeaderFull;
        private EditTextPreference mModeSwitch;
        private EditTextPreference mChannelSend;
        private EditTextPreference mChannelRecv;
        private EditTextPreference mChannelAwareReceive;
        private EditTextPreference mCodecModeRequest;
        private EditTextPreference mBitRateReceive;
        private EditTextPreference mBitRateSend;
        private EditTextPreference mBandwidthSend;
        private EditTextPreference mBandwidthReceive;
        private EditTextPreference mPayload;
        private EditTextPreference mDefaultBandwidth;
        private EditTextPreference mDefaultBitrate;
        private EditTextPreference mBitRateReceiveExt;
        private EditTextPreference mBitRateSendExt;
        private EditTextPreference mBandwidthSendExt;
        private EditTextPreference mBandwidthReceiveExt;
        private CheckBoxPreference mSipUriOnly;
        private CheckBoxPreference mSupportRoaming;
        private CheckBoxPreference mNeedNaptrDNS;
        private CheckBoxPreference mNeedOmaDmConfig;
        private CheckBoxPreference mEnableScr;
        private CheckBoxPreference mSMSOverIPNetworkIndication;
        private PreferenceGroup mGcfInitialRegistrationRat;
        private CheckBoxPreference mEnableVerstat;
        /**
         * Set by any change event that reaches onPreferenceChange while a profile is loaded.
         * validateAndSave reads it to decide whether to write at all.
         */
        private boolean mIsChanged = false;
        private PreferenceGroup mAudioCodecSelector;

        /**
         * Order matters: the XML is loaded before any findPreference lookup, the profile is loaded
         * before anything reads it, and pruning happens before updateSummary so only the remaining
         * preferences are summarised. A failed load returns early and leaves the screen without
         * values.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The SIM operator numeric, compared below against fixed numerics to decide which SIP
            // and HD voice preferences stay.
            String mno = SemSystemProperties.get("gsm.sim.operator.numeric");
            String code = ImsSettingsUtility.getOmcCode();

            // XML choice, for example: mCode null or "all" gives the full screen. mCode "limited"
            // with OMC code "TMB" gives the tmb screen. "limited" with any other code on a device
            // where isKor() holds gives the kor screen, and otherwise the carrier screen.
            if (mCode == null || "all".equals(mCode)) {
                addPreferencesFromResource(R.xml.ims_profile_preference);
            } else if ("TMB".equals(code) || "TMK".equals(code) || "XAR".equals(code)
                    || "DSH".equals(code)) {
                addPreferencesFromResource(R.xml.ims_profile_tmb_preference);
            } else if (ImsSettingsUtility.isKor()) {
                addPreferencesFromResource(R.xml.ims_profile_kor_preference);
            } else {
                addPreferencesFromResource(R.xml.ims_profile_carrier_preference);
            }

            // Stored as the concrete editor so bAddProfile can be reset below; the fragment is
            // only attached by ImsProfileEditor.
            mEditor = (ImsProfileEditor) getActivity();
            mEnabled = (ListPreference) findPreference(R.string.enabled);

            mImpi = (EditTextPreference) findPreference(R.string.impi);
            mImpu = (EditTextPreference) findPreference(R.string.impu);
            mDomain = (EditTextPreference) findPreference(R.string.domain);
            mService = (PreferenceGroup) findPreference(R.string.service);
            mNetworkEnabled = (PreferenceGroup) findPreference(R.string.network_enabled);
            mPriority = (EditTextPreference) findPreference(R.string.priority);
            mAuthName = (EditTextPreference) findPreference(R.string.authname);
            mPassword = (EditTextPreference) findPreference(R.string.password);
            mPcscf = (EditTextPreference) findPreference(R.string.pcscf);
            mPcscfPref = (ListPreference) findPreference(R.string.pcscf_pref);
            mSipPort = (EditTextPreference) findPreference(R.string.sip_port);
            mTransport = (ListPreference) findPreference(R.string.transport);
            mRegiAlgo = (ListPreference) findPreference(R.string.regi_algo);
            mTimer1 = (EditTextPreference) findPreference(R.string.sip_timer_1);
            mTimer2 = (EditTextPreference) findPreference(R.string.sip_timer_2);
            mTimer4 = (EditTextPreference) findPreference(R.string.sip_timer_4);
            mTimerE = (EditTextPreference) findPreference(R.string.sip_timer_e);
            mTimerF = (EditTextPreference) findPreference(R.string.sip_timer_f);
            mIpsec = (CheckBoxPreference) findPreference(R.string.ipsec);
            mSaClientPort = (EditTextPreference) findPreference(R.string.secure_client_port);
            mSaServerPort = (EditTextPreference) findPreference(R.string.secure_server_port);
            mEncAlgo = (ListPreference) findPreference(R.string.enc_algo);
            mAuthAlgo = (ListPreference) findPreference(R.string.auth_algo);
            mEmergencySupport = (CheckBoxPreference) findPreference(R.string.emergency_support);
            mRPort = (EditTextPreference) findPreference(R.string.rport);
            mRegEnabled = (CheckBoxPreference) findPreference(R.string.reg_enabled);
            mIsSoftphoneEnabled = (EditTextPreference) findPreference(R.string.enable_softphone);
            mEnableEVSCodec = (CheckBoxPreference) findPreference(R.string.enable_evs_codec);
            mDiscontinuousTransmission = (EditTextPreference) findPreference(
                    R.string.evs_discontinuous_transmission);
            mDTXRecv = (EditTextPreference) findPreference(R.string.evs_dtx_recv);
            mHeaderFull = (EditTextPreference) findPreference(R.string.evs_header_full);
            mModeSwitch = (EditTextPreference) findPreference(R.string.evs_mode_switch);
            mChannelSend = (EditTextPreference) findPreference(R.string.evs_channel_send);
            mChannelRecv = (EditTextPreference) findPreference(R.string.evs_channel_recv);
            mChannelAwareReceive = (EditTextPreference) findPreference(
                    R.string.evs_channel_aware_receive);
            mCodecModeRequest = (EditTextPreference) findPreference(R.string.evs_codec_mode_request);
            mBitRateReceive = (EditTextPreference) findPreference(R.string.evs_bit_rate_receive);
            mBitRateSend = (EditTextPreference) findPreference(R.string.evs_bit_rate_send);
            mBandwidthSend = (EditTextPreference) findPreference(R.string.evs_bandwidth_send);
            mBandwidthReceive = (EditTextPreference) findPreference(R.string.evs_bandwidth_receive);
            mPayload = (EditTextPreference) findPreference(R.string.evs_payload);
            mDefaultBandwidth = (EditTextPreference) findPreference(R.string.evs_default_bandwidth);
            mDefaultBitrate = (EditTextPreference) findPreference(R.string.evs_default_bitrate);
            mBitRateReceiveExt = (EditTextPreference) findPreference(R.string.evs_bit_rate_receive_ext);
            mBitRateSendExt = (EditTextPreference) findPreference(R.string.evs_bit_rate_send_ext);
            mBandwidthSendExt = (EditTextPreference) findPreference(R.string.evs_bandwidth_send_ext);
            mBandwidthReceiveExt = (EditTextPreference) findPreference(R.string.evs_bandwidth_receive_ext);
            mSipUriOnly = (CheckBoxPreference) findPreference(R.string.sip_uri_only);
            mSupportRoaming = (CheckBoxPreference) findPreference(R.string.support_roaming);
            mNeedNaptrDNS = (CheckBoxPreference) findPreference(R.string.need_naptr_dns);
            mNeedOmaDmConfig = (CheckBoxPreference) findPreference(R.string.need_omadm_config);
            mEnableScr = (CheckBoxPreference) findPreference(R.string.enable_scr);
            mSMSOverIPNetworkIndication = (CheckBoxPreference) findPreference(R.string.sms_over_ip_network_indication);
            mGcfInitialRegistrationRat =
                    (PreferenceGroup) findPreference(R.string.gcf_initial_registration_rat);
            mEnableVerstat = (CheckBoxPreference) findPreference(R.string.enable_verstat);

            mAudioCodecSelector =
                    (PreferenceGroup) findPreference(R.string.audio_codec_selector);
            // Only this group gets the click listener, so onPreferenceClick in practice handles
            // the audio codec selector.
            if (mAudioCodecSelector != null) {
                mAudioCodecSelector.setOnPreferenceClickListener(this);
            }

            // The hints below are optional; without a telephony manager the method logs and
            // continues without them.
            ITelephonyManager telephonyManager =
                    TelephonyManagerWrapper.getInstance(getContext());
            if (telephonyManager == null) {
                Log.e(LOG_TAG, "TelephonyManager is null");
            } else {
                int phoneId = ImsSettingsUtility.getCurrentPhoneId();
                int subId = ImsSettingsUtility.getSubId(phoneId);
                String[] data = ImsSettingsUtility.getSimData(getActivity(), phoneId);
                // Index 2 of the SIM data array set to "1" turns on hints. The IMPI hint is the
                // ISIM IMPI, and the IMPU hint joins all ISIM IMPUs with ", ", for example "sip:a,
                // tel:b". The hints appear only in the edit dialogs and leave the profile values
                // unchanged.
                boolean needHint = "1".equals(data[2]);

                if (needHint) {
                    mImpi.getEditText().setHint(telephonyManager.getIsimImpi(subId));
                    if (telephonyManager.getIsimImpu(subId) != null) {
                        mImpu.getEditText().setHint(
                                TextUtils.join(", ", telephonyManager.getIsimImpu(subId)));
                    }
                }
            }

            Intent intent = getActivity().getIntent();
            Bundle bundle = intent.getExtras();

            // Reset on every load so a profile loaded by this fragment is saved through
            // updateProfile unless something sets the flag later.
            mEditor.bAddProfile = false;

            // The "id" extra is a decimal string. A missing extras bundle or a non-numeric id ends
            // setup here, with no profile loaded.
            mProfile = null;
            try {
                mImsProfileEditorKey = bundle.getString("id");
                int profileId = Integer.parseInt(mImsProfileEditorKey);
                mProfile = ImsSettingsUtility.getProfile(getActivity(), profileId);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return;
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                return;
            }

            // The action bar keeps its default title when the name is empty.
            String title = mProfile.getName();
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null && !TextUtils.isEmpty(title)) {
                actionBar.setTitle(title);
            }

            // In "limited" mode every child of the "limited_category" category is removed, if the
            // chosen XML has that category.
            if ("limited".equals(mCode)) {
                PreferenceCategory category = (PreferenceCategory) findPreference("limited_category");
                if (category != null) {
                    category.removeAll();
                }
            }

            // For the four listed numerics the MCID preference stays and its text is prefilled
            // with a host chosen by numeric. The first two numerics map to indexes 0 and 1, which
            // share one host. For every other numeric the P-Access-Network-Info and MCID
            // preferences leave the SIP screen and timer E leaves the timer screen.
            if ("45005".equals(mno) || "45003".equals(mno)
                    || "45006".equals(mno) || "45008".equals(mno)) {
                EditTextPreference hostname = (EditTextPreference) findPreference(R.string.mcid_settings);

                // The switch maps each listed numeric to an index 0 to 3. The outer condition
                // admits only those four, so the -1 default is never used by the second switch.
                int mnoNum = -1;
                switch (mno) {
                    case "45005": //SKT
                        mnoNum = 0;
                        break;
                    case "45003":
                        mnoNum = 1;
                        break;
                    case "45006": //U+
                        mnoNum = 2;
                        break;
                    case "45008": //KT
                        mnoNum = 3;
                        break;
                }

                switch (mnoNum) {
                    case 0:
                    case 1:
                        hostname.setText("tbd.sktelecom.com");
                        break;
                    case 2:
                        hostname.setText("smcms.mcnap.uplus.co.kr");
                        break;
                    case 3:
                        hostname.setText("showme.mobile.olleh.com");
                        break;
                }
            } else {
                // Each removal is guarded because the chosen XML may lack the screen or the
                // preference.
                PreferenceScreen sipPrefScreen =
                        (PreferenceScreen) findPreference(R.string.sip_settings);
                Preference paniPreference = findPreference(R.string.p_access_network_info);
                Preference timerE = findPreference(R.string.sip_timer_e);
                Preference mcidPreference = findPreference(R.string.mcid_settings);

                if (sipPrefScreen != null && paniPreference != null) {
                    sipPrefScreen.removePreference(paniPreference);
                }

                if (sipPrefScreen != null && mcidPreference != null) {
                    sipPrefScreen.removePreference(mcidPreference);
                }

                PreferenceScreen timerPreferenceScreen =
                        (PreferenceScreen) findPreference(R.string.sip_timer);
                if (timerPreferenceScreen != null && timerE != null) {
                    timerPreferenceScreen.removePreference(timerE);
                }
            }

            // The empty branch keeps the HD voice settings for the five listed numerics; all
            // others have it removed from the SIP screen.
            if ("45005".equals(mno) || "45003".equals(mno) || "45008".equals(mno) ||
                    "00101".equals(mno) || "45001".equals(mno)) {
            } else {
                PreferenceScreen sipPrefScreen =
                        (PreferenceScreen) findPreference(R.string.sip_settings);
                Preference hdVoiceSettingsPreference =
                        findPreference(R.string.hd_voice_settings);
                if (sipPrefScreen != null && hdVoiceSettingsPreference != null) {
                    sipPrefScreen.removePreference(hdVoiceSettingsPreference);
                }
            }

            // hide Editable setting category by CSC
            if (!SemCscFeature.getInstance().getBoolean("CscFeature_IMS_EnableEditableSetting")) {
                PreferenceScreen screen = getPreferenceScreen();
                Preference editable = findPreference(R.string.editable_category);
                if (screen != null && editable != null) {
                    screen.removePreference(editable);
                }
            }

            // disable GCF initial registration rat for non-GCF profiles
            if (!TextUtils.equals(mProfile.getMnoName(), "GCF")) {
                if (mGcfInitialRegistrationRat != null) {
                    // setShouldDisableView makes the group draw as disabled too, not just ignore
                    // input. The match on "GCF" is exact and case-sensitive, and a null MNO name
                    // also disables the group.
                    mGcfInitialRegistrationRat.setShouldDisableView(true);
                    mGcfInitialRegistrationRat.setEnabled(false);
                }
            }

            // Runs after all removals, so only the preferences still on the screen reach
            // updateSummary.
            PreferenceScreen screen = getPreferenceScreen();
            if (screen != null) {
                updateSummary(screen);
            }
        }

        /**
         * fillUi runs on every resume and again when ImsManager connects, because the activity's
         * listener calls this method. fillUi clears and rebuilds its dynamic groups, so a repeated
         * run does not duplicate checkboxes.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (mProfile == null) {
                return;
            }
            fillUi();
        }

        public boolean isOverBw(String bandwidth) {
            return false;
        }

        public boolean isOverBr(String bitrate) {
            boolean result = false;
            Log.d(LOG_TAG, "isOverBr, result=" + result);
            return false;
        }

        /**
         * Returning true lets the framework store the new value in the widget; false rejects it.
         * Dispatch is by key: fixed resource keys map to single profile setters, three prefixes
         * ("svcKey:", "networkEnabled:", "GcfInitalRat:") carry the network in the key itself, and
         * an unknown key is stored generically with mProfile.put.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            super.onPreferenceChange(preference, newValue);

            if (mProfile == null) {
                return false;
            }

            // Set before any key check, so even a change that a later branch rejects still marks
            // the profile as changed for validateAndSave.
            mIsChanged = true;

            String key = preference.getKey();

            Log.d(LOG_TAG, "onPreferenceChange: " + key + ", value: " + newValue);

            if (key.equals(getResources().getString(R.string.enabled))) {
                mProfile.enable(Integer.parseInt(mEnabled.getValue()));
            } else if (key.equals(getResources().getString(R.string.profile_name))) {
                mProfile.setName((String) newValue);
            } else if (key.equals(getResources().getString(R.string.impi))) {
                mProfile.setImpi((String) newValue);
            } else if (key.equals(getResources().getString(R.string.impu))) {
                mProfile.setImpuList(mImpu.getText());
            } else if (key.equals(getResources().getString(R.string.domain))) {
                mProfile.setDomain(mDomain.getText());
            } else if (key.equals(getResources().getString(R.string.pdn))) {
                mProfile.setPdn((String) newValue);
            } else if (key.startsWith("svcKey:")) {
                // Key layout "svcKey:<network>:<service>", built by fillUi. For example,
                // "svcKey:N:S" splits into network N and service S. The set returned for N's
                // network type gains or loses S and is stored back with setServiceSet. A
                // non-checkbox preference is rejected.
                String[] array = key.split(":");
                int network_type = ImsProfile.getNetworkType(array[1]);
                Set<String> service = mProfile.getServiceSet(network_type, true);
                if (!(preference instanceof CheckBoxPreference)) {
                    return false;
                }
                if (((CheckBoxPreference)preference).isChecked()) {
                    service.add(array[2]);
                } else {
                    service.remove(array[2]);
                }
                mProfile.setServiceSet(network_type, service);
            } else if (key.startsWith("networkEnabled:")) {
                // Key layout "networkEnabled:<network>". A key with no network part is accepted
                // without touching the profile.
                String[] array = key.split(":");
                if (array == null || array.length < 2) {
                    return true;
                }
                if (!(preference instanceof CheckBoxPreference)) {
                    return false;
                }
                if (((CheckBoxPreference)preference).isChecked()) {
                    mProfile.setNetworkEnabled(array[1], true);
                } else {
                    mProfile.setNetworkEnabled(array[1], false);
                }
            } else if (key.equals(getResources().getString(R.string.priority))) {
                // The numeric fields share one rule: empty text stores 0, and other text goes
                // through Integer.parseInt, which throws NumberFormatException for non-numeric
                // text; nothing here catches it.
                mProfile.setPriority(!TextUtils.isEmpty(mPriority.getText()) ? Integer.parseInt(mPriority.getText()) : 0);
            } else if (key.equals(getResources().getString(R.string.authname))) {
                mProfile.setAuthName(mAuthName.getText());
            } else if (key.equals(getResources().getString(R.string.password))) {
                mProfile.setPassword(mPassword.getText());
            } else if (key.equals(getResources().getString(R.string.pcscf))) {
                // The P-CSCF text is split on commas without trimming, so "a, b" becomes the list
                // ["a", " b"].
                mProfile.setPcscfList(new ArrayList<String>(Arrays.asList(mPcscf.getText().split(","))));
            } else if (key.equals(getResources().getString(R.string.pcscf_pref))) {
                mProfile.setPcscfPreference(Integer.parseInt(mPcscfPref.getValue()));
            } else if (key.equals(getResources().getString(R.string.sip_port))) {
                mProfile.setSipPort(!TextUtils.isEmpty(mSipPort.getText()) ? Integer.parseInt(mSipPort.getText()) : 0);
            } else if (key.equals(getResources().getString(R.string.transport))) {
                // Stores the 1-based position of the selected value in the list's values. For
                // example, the second value stores 2, and a value not found gives -1 + 1 = 0.
                mProfile.setTransport(mTransport.findIndexOfValue(mTransport.getValue()) + 1);
            } else if (key.equals(getResources().getString(R.string.regi_algo))) {
                mProfile.setRegistrationAlgorithm(mRegiAlgo.getValue());
            } else if (key.equals(getResources().getString(R.string.sip_timer_1))) {
                mProfile.setTimer1(!TextUtils.isEmpty(mTimer1.getText()) ? Integer.parseInt(mTimer1.getText()) : 0);
            } else if (key.equals(getResources().getString(R.string.sip_timer_2))) {
                mProfile.setTimer2(!TextUtils.isEmpty(mTimer2.getText()) ? Integer.parseInt(mTimer2.getText()) : 0);
            } else if (key.equals(getResources().getString(R.string.sip_timer_4))) {
                mProfile.setTimer4(!TextUtils.isEmpty(mTimer4.getText()) ? Integer.parseInt(mTimer4.getText()) : 0);
            } else if (key.equals(getResources().getString(R.string.sip_timer_e))) {
                mProfile.setTimerE(!TextUtils.isEmpty(mTimerE.getText()) ? Integer.parseInt(mTimerE.getText()) : 0);
            } else if (key.equals(getResources().getString(R.string.sip_timer_f))) {
                mProfile.setTimerF(!TextUtils.isEmpty(mTimerF.getText()) ? Integer.parseInt(mTimerF.getText()) : 0);
            } else if (key.equals(getResources().getString(R.string.ipsec))) {
                mProfile.setIpSpecEnabled(mIpsec.isChecked());
            } else if (key.equals(getResources().getString(R.string.secure_client_port))) {
                mProfile.setSaClientPort(!TextUtils.isEmpty(mSaClientPort.getText()) ? Integer.parseInt(mSaClientPort.getText()) : 0);
            } else if (key.equals(getResources().getString(R.string.secure_server_port))) {
                mProfile.setSaServerPort(!TextUtils.isEmpty(mSaServerPort.getText()) ? Integer.parseInt(mSaServerPort.getText()) : 0);
            } else if (key.equals(getResources().getString(R.string.enc_algo))) {
                mProfile.setEncAlgorithm(mEncAlgo.getValue());
            } else if (key.equals(getResources().getString(R.string.auth_algo))) {
                mProfile.setAuthAlgorithm(mAuthAlgo.getValue());
            } else if (key.equals(getResources().getString(R.string.emergency_support))) {
                mProfile.setEmergencySupport(mEmergencySupport.isChecked());
            } else if (key.equals(getResources().getString(R.string.rport))) {
                mProfile.setRPort(!TextUtils.isEmpty(mRPort.getText()) ? Integer.parseInt(mRPort.getText()) : 0);
            } else if (key.equals(getResources().getString(R.string.reg_enabled))) {
                mProfile.setRegEnabled(mRegEnabled.isChecked());
            } else if (key.equals(getResources().getString(R.string.enable_softphone))) {
                mProfile.setSoftphoneEnabled(mIsSoftphoneEnabled.getText());
            } else if (key.equals(getResources().getString(R.string.p_access_network_info))) {
                // P-Access-Network-Info is not part of the profile. The text goes to the
                // "fake_pani" debug config for the current slot. When that config is now empty,
                // the summary falls back to the "real_pani" value.
                int slotId = ImsSettingsUtility.getCurrentPhoneId();
                DebugConfiguration.setDebugConfig(getActivity(),
                        slotId, "fake_pani", (String) newValue);
                if ("".equals(DebugConfiguration.
                        getDebugConfig(getActivity(), slotId, "fake_pani", ""))) {
                    preference.setSummary(
                        DebugConfiguration.getDebugConfig(getActivity(), slotId, "real_pani", ""));
                }
            } else if (key.equals(getResources().getString(R.string.enable_evs_codec))) {
                mProfile.setEnableEvsCodec(mEnableEVSCodec.isChecked());
            } else if (key.equals(getResources().getString(R.string.evs_discontinuous_transmission))) {
                mProfile.setEvsDiscontinuousTransmission(mDiscontinuousTransmission.getText());
            } else if (key.equals(getResources().getString(R.string.evs_dtx_recv))) {
                mProfile.setEvsDtxRecv(mDTXRecv.getText());
            } else if (key.equals(getResources().getString(R.string.evs_header_full))) {
                mProfile.setEvsHeaderFull(mHeaderFull.getText());
            } else if (key.equals(getResources().getString(R.string.evs_mode_switch))) {
                mProfile.setEvsModeSwitch(mModeSwitch.getText());
            } else if (key.equals(getResources().getString(R.string.evs_channel_send))) {
                mProfile.setEvsChannelSend(mChannelSend.getText());
            } else if (key.equals(getResources().getString(R.string.evs_channel_recv))) {
                mProfile.setEvsChannelRecv(mChannelRecv.getText());
            } else if (key.equals(getResources().getString(R.string.evs_channel_aware_receive))) {
                mProfile.setEvsChannelAwareReceive(mChannelAwareReceive.getText());
            } else if (key.equals(getResources().getString(R.string.evs_codec_mode_request))) {
                mProfile.setEvsCodecModeRequest(mCodecModeRequest.getText());
            } else if (key.equals(getResources().getString(R.string.evs_bit_rate_send))) {
                // For bit rates, bandwidths and the payload, a failed check shows a toast, blanks
                // the summary and returns false so the widget keeps its old value; mProfile is
                // left unchanged.
                if (isOverBr(mBitRateSend.getText())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.cannot_use_overbr), Toast.LENGTH_LONG).show();
                    preference.setSummary("");
                    return false;
                }
                mProfile.setEvsBitRateSend(mBitRateSend.getText());
            } else if (key.equals(getResources().getString(R.string.evs_bit_rate_receive))) {
                if (isOverBr(mBitRateReceive.getText())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.cannot_use_overbr), Toast.LENGTH_LONG).show();
                    preference.setSummary("");
                    return false;
                }
                mProfile.setEvsBitRateReceive(mBitRateReceive.getText());
            } else if (key.equals(getResources().getString(R.string.evs_bandwidth_send))) {
                if (isOverBw(mBandwidthSend.getText())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.swb_is_not_supported), Toast.LENGTH_LONG).show();
                    preference.setSummary("");
                    return false;
                }
                mProfile.setEvsBandwidthSend(mBandwidthSend.getText());
            } else if (key.equals(getResources().getString(R.string.evs_bandwidth_receive))) {
                if (isOverBw(mBandwidthReceive.getText())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.swb_is_not_supported), Toast.LENGTH_LONG).show();
                    preference.setSummary("");
                    return false;
                }
                mProfile.setEvsBandwidthReceive(mBandwidthReceive.getText());
            } else if (key.equals(getResources().getString(R.string.evs_payload))) {
                if (!isValidPayload(mProfile.getEvsBandwidthSend(), mProfile.getEvsBandwidthReceive(), mPayload.getText())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.invalid_payload), Toast.LENGTH_LONG).show();
                    preference.setSummary("");
                    return false;
                }
                // Empty payload text stores 0. Other text is parsed as an int, as with the other
                // numeric fields.
                mProfile.setEvsPayload(!TextUtils.isEmpty(mPayload.getText()) ? Integer.parseInt(mPayload.getText()) : 0);
            } else if (key.equals(getResources().getString(R.string.evs_default_bandwidth))) {
                mProfile.setEvsDefaultBandwidth(mDefaultBandwidth.getText());
            } else if (key.equals(getResources().getString(R.string.evs_default_bitrate))) {
                mProfile.setEvsDefaultBitrate(mDefaultBitrate.getText());
            } else if (key.equals(getResources().getString(R.string.evs_payload_ext))) {
                // Unlike most branches, the extended payload is parsed from newValue itself; empty
                // text stores 0.
                mProfile.setEvsPayloadExt(!TextUtils.isEmpty((String) newValue) ? Integer.parseInt((String) newValue) : 0);
            } else if (key.equals(getResources().getString(R.string.evs_bit_rate_send_ext))) {
                mProfile.setEvsBitRateSendExt(mBitRateSendExt.getText());
            } else if (key.equals(getResources().getString(R.string.evs_bit_rate_receive_ext))) {
                mProfile.setEvsBitRateReceiveExt(mBitRateReceiveExt.getText());
            } else if (key.equals(getResources().getString(R.string.evs_bandwidth_send_ext))) {
                mProfile.setEvsBandwidthSendExt(mBandwidthSendExt.getText());
            } else if (key.equals(getResources().getString(R.string.evs_bandwidth_receive_ext))) {
                mProfile.setEvsBandwidthReceiveExt(mBandwidthReceiveExt.getText());
            } else if (key.equals(getResources().getString(R.string.sip_uri_only))) {
                mProfile.setIsSipUriOnly(mSipUriOnly.isChecked());
            } else if (key.equals(getResources().getString(R.string.support_roaming))) {
                // Stored under the raw key "support_roaming" as a Boolean object through the
                // generic put, as no dedicated setter is used.
                mProfile.put("support_roaming", Boolean.valueOf(mSupportRoaming.isChecked()));
            } else if (key.equals(getResources().getString(R.string.need_naptr_dns))) {
                mProfile.setNeedNaptrDns(mNeedNaptrDNS.isChecked());
            } else if (key.equals(getResources().getString(R.string.need_omadm_config))) {
                mProfile.setNeedOmadmConfig(mNeedOmaDmConfig.isChecked());
            } else if (key.equals(getResources().getString(R.string.enable_scr))) {
                mProfile.setEnableScr(mEnableScr.isChecked());
            } else if (key.equals(getResources().getString(R.string.sms_over_ip_network_indication))) {
                // Goes to the content provider at once through setSmsOverIp, outside mProfile and
                // outside validateAndSave.
                ImsProfileEditor.setSmsOverIp(getContext(), mSMSOverIPNetworkIndication.isChecked());
            } else if (preference.getKey().equals(getResources().getString(R.string.mcid_settings))) {
                // The MCID server URI is broadcast with the action
                // "com.samsung.ims.android.ACTION_MCID_SETTING" under "mcms_server_uri". Nothing
                // is written to the profile.
                Intent intent = new Intent("com.samsung.ims.android.ACTION_MCID_SETTING");
                intent.putExtra("mcms_server_uri", newValue.toString());
                getActivity().sendBroadcast(intent);
            } else if (key.startsWith("GcfInitalRat:")) {
                // The "GcfInitalRat:" prefix must stay spelled exactly as fillUi builds it. The
                // RAT list is kept by ImsSettingsUtility, not in the profile, and fillUi then
                // rebuilds all dynamic groups from the stored lists.
                String[] array = key.split(":");
                if (array != null && array.length >= 2) {
                    if (!(preference instanceof CheckBoxPreference)) {
                        return false;
                    }
                    if (((CheckBoxPreference) preference).isChecked()) {
                        ImsSettingsUtility.addGcfInitialRegistrationRat(getContext(), array[1]);
                    } else {
                        ImsSettingsUtility.removeGcfInitialRegistrationRat(getContext(), array[1]);
                    }
                }
                fillUi();
            } else if (key.equals(getResources().getString(R.string.enable_verstat))) {
                mProfile.setEnableVerstat(mEnableVerstat.isChecked());
            } else {
                // Fallback for keys with no dedicated setter: text preferences store newValue as a
                // String, and checkboxes store "true" or "false". When a non-checkbox preference
                // delivers a Boolean, the String cast throws and the catch stores 1 or 0 as an
                // Integer, for example true becomes 1.
                try {
                    if (!(preference instanceof CheckBoxPreference)) {
                        mProfile.put(key, (String) newValue);
                    } else {
                        Log.d(LOG_TAG, "CheckBoxPreference save as true or false string");
                        mProfile.put(key, ((Boolean) newValue).toString());
                    }
                } catch (ClassCastException cce) {
                    mProfile.put(key, Integer.valueOf(((Boolean) newValue).booleanValue() ? 1 : 0));
                }
            }
            return true;
        }

        /**
         * Builds the dynamic groups (per-network service checkboxes, network-enabled checkboxes,
         * GCF RAT checkboxes) from scratch, then copies every profile value whose key matches a
         * preference on screen into that widget. synchronized keeps two runs, one from onResume
         * and one from onConnected, from interleaving their removeAll and add calls.
         */
        private synchronized void fillUi() {
            int[] ims_srv = { R.string.mmtel, R.string.mmtel_video, R.string.smsip,
                    R.string.mmtel_call_composer, R.string.ss, R.string.cdpn, R.string.slm, R.string.im,
                    R.string.ft, R.string.ft_http, R.string.is, R.string.vs, R.string.options,
                    R.string.presence, R.string.euc, R.string.xdm, R.string.gls, R.string.profile,
                    R.string.cab, R.string.ec, R.string.chatbot_communication};
            int volte[] = { R.string.mmtel, R.string.mmtel_video, R.string.smsip,
                            R.string.ss, R.string.cdpn };
            int rcs[]   = { R.string.slm, R.string.im, R.string.ft, R.string.ft_http, R.string.is,
                  R.string.vs, R.string.options, R.string.presence, R.string.euc, R.string.xdm,
                  R.string.gls, R.string.profile, R.string.ec, R.string.chatbot_communication};

            String code = ImsSettingsUtility.getOmcCode();
            // The CSC state picks the service rows offered per network: VOLTE_ONLY gives the 5
            // VoLTE services, VOLTE_RCS keeps all 21, RCS_ONLY gives the 14 RCS services, and any
            // other state gives none, which leaves each network category empty.
            switch (ImsSettingsUtility.getCscFeatureState()) {
                case VOLTE_ONLY:
                    ims_srv = volte;
                    break;
                case VOLTE_RCS:
                    break;
                case RCS_ONLY:
                    ims_srv = rcs;
                    break;
                default:
                    ims_srv = new int[]{};
                    break;
            }

            // Both groups are emptied first, so a rebuild never duplicates rows.
            mService.removeAll();
            mNetworkEnabled.removeAll();
            PreferenceCategory cate = new PreferenceCategory(getActivity());
            mNetworkEnabled.addPreference(cate);
            cate.setTitle("Network Enabled");

            for (String network : mProfile.getNetworkNameSet()) {
                PreferenceCategory serviceCate = new PreferenceCategory(getActivity());
                serviceCate.setTitle(network);
                mService.addPreference(serviceCate);
                for (int resId : ims_srv) {
                    String service = getResources().getString(resId);
                    // Each checkbox key encodes network and service for onPreferenceChange.
                    // setPersistent(false) keeps these rows out of SharedPreferences, so their
                    // checked state comes only from the profile. A row is checked when the
                    // profile's service set for that network contains the service's title string.
                    CheckBoxPreference checkbox = new CheckBoxPreference(getActivity());
                    checkbox.setKey("svcKey:" + network + ":" + service);
                    checkbox.setTitle(service);
                    checkbox.setPersistent(false);
                    checkbox.setOnPreferenceChangeListener(this);
                    if (mProfile.getServiceSet(ImsProfile.getNetworkType(network), true).contains(service)) {
                        checkbox.setChecked(true);
                    }
                    serviceCate.addPreference(checkbox);
                }
            }
            // One row per network name known to ImsProfile, not just the profile's own networks.
            // Each is checked when the profile has that network type enabled.
            for (String network : ImsProfile.getAllNetworkNameSet()) {
                CheckBoxPreference checkbox = new CheckBoxPreference(getActivity());
                checkbox.setKey("networkEnabled:" + network);
                checkbox.setTitle(network);
                checkbox.setPersistent(false);
                checkbox.setOnPreferenceChangeListener(this);
                if (mProfile.isNetworkEnabled(ImsProfile.getNetworkType(network))) {
                    checkbox.setChecked(true);
                }
                cate.addPreference(checkbox);
            }

            // A non-empty "fake_pani" value is shown as both text and summary. Otherwise the text
            // is cleared and the summary shows "real_pani".
            EditTextPreference foundPani = (EditTextPreference)
                    findPreference(getResources().getString(R.string.p_access_network_info));
            if (foundPani != null) {
                int slotId = ImsSettingsUtility.getCurrentPhoneId();
                if ("".equals(DebugConfiguration.
                        getDebugConfig(getActivity(), slotId, "fake_pani", ""))) {
                    foundPani.setText("");
                    foundPani.setSummary(
                            DebugConfiguration.getDebugConfig(getActivity(), slotId, "real_pani", ""));
                } else {
                    foundPani.setText(
                            DebugConfiguration.getDebugConfig(getActivity(), slotId, "fake_pani", ""));
                    foundPani.setSummary(foundPani.getText());
                }
            }

            // The category is created even when the RAT group is absent from the XML; its rows are
            // then built but never shown.
            if (mGcfInitialRegistrationRat != null) {
                mGcfInitialRegistrationRat.removeAll();
            }
            cate = new PreferenceCategory(getActivity());
            if (mGcfInitialRegistrationRat != null) {
                mGcfInitialRegistrationRat.addPreference(cate);
            }
            cate.setTitle("GCF initial Registration Rat");

            List<String> gcfInitialRegistrationRatList =
                    ImsSettingsUtility.getGcfInitialRegistrationRat(getContext());
            // Only networks enabled in the profile get a RAT row, so disabling a network and
            // rebuilding removes its row. A row is checked when the stored RAT list contains its
            // name, and a null list leaves every row unchecked.
            for (String network : ImsProfile.getAllNetworkNameSet()) {
                if (mProfile.isNetworkEnabled(ImsProfile.getNetworkType(network))) {
                    CheckBoxPreference checkbox = new CheckBoxPreference(getActivity());
                    checkbox.setKey("GcfInitalRat:" + network);
                    checkbox.setTitle(network);
                    checkbox.setPersistent(false);
                    checkbox.setOnPreferenceChangeListener(this);
                    if (gcfInitialRegistrationRatList != null
                            && gcfInitialRegistrationRatList.contains(network)) {
                        checkbox.setChecked(true);
                    }
                    cate.addPreference(checkbox);
                }
            }

            // Timers and SMS over IP are added under the preference keys, so the loop below can
            // fill them by key match like the profile's own columns.
            ContentValues profileContent = mProfile.getAsContentValues();

            profileContent.put(getResources().getString(R.string.sip_timer_1), mProfile.getTimer1());
            profileContent.put(getResources().getString(R.string.sip_timer_2), mProfile.getTimer2());
            profileContent.put(getResources().getString(R.string.sip_timer_4), mProfile.getTimer4());
            profileContent.put(getResources().getString(R.string.sip_timer_e), mProfile.getTimerE());
            profileContent.put(getResources().getString(R.string.sip_timer_f), mProfile.getTimerF());
            profileContent.put(getResources().getString(R.string.sms_over_ip_network_indication), ImsProfileEditor.getSmsOverIp(getContext()));

            // Keys without a matching preference are logged and skipped, so profile columns that
            // the chosen XML does not show are ignored. A null value leaves that widget as it was.
            for (String entry : profileContent.keySet()) {
                Preference pref = findPreference(entry);

                if (pref == null) {
                    Log.e(LOG_TAG, "[" + entry + "] is not exist.");
                    continue;
                }

                // The SMS over IP value is read as "true" or "false", so its checkbox is set by
                // the "true" test below.
                String value = null;
                if (entry.equals(getResources().getString(R.string.sms_over_ip_network_indication))) {
                    value = Boolean.toString(ImsProfileEditor.getSmsOverIp(getContext()));
                } else {
                    value = profileContent.getAsString(entry);
                }
                if (value == null) {
                    continue;
                }

                // Every filled preference is re-enabled first, then Enabled and Emergency Support
                // are disabled again when the OMC code is in the listed set and ro.product_ship is
                // "true". The later limited-mode check can also disable Enabled.
                pref.setEnabled(true);
                if ((entry.equals(getResources().getString(R.string.enabled)) ||
                        entry.equals(getResources().getString(R.string.emergency_support)))
                        && ("KOO".equals(code) || "SKT".equals(code) || "SKC".equals(code)
                        || "KTT".equals(code) || "KTC".equals(code) || "LGT".equals(code)
                        || "LUC".equals(code))
                        && "true".equals(SemSystemProperties.get("ro.product_ship", "false"))) {
                    Log.d(LOG_TAG,
                            "Enable Status and enable Emergency Support are forcibly inactive in user binary");
                    pref.setEnabled(false);
                }

                // Text preferences show the value as text and summary. Checkboxes are checked for
                // "true" or "1". A list value must equal one of its entry values, and the matching
                // entry label becomes the summary.
                if ((pref instanceof EditTextPreference)) {
                    EditTextPreference prefEditText = (EditTextPreference) pref;
                    prefEditText.setText(value);
                    prefEditText.setSummary(prefEditText.getText());
                } else if ((pref instanceof CheckBoxPreference)) {
                    ((CheckBoxPreference) pref).setChecked("true".equals(value) || "1".equals(value));
                } else if ((pref instanceof ListPreference)) {
                    ListPreference prefList = (ListPreference) pref;
                    // A value that matches no entry is logged, and the list keeps its previous
                    // selection and summary.
                    int lindex = prefList.findIndexOfValue(value);
                    if (lindex == -1) {
                        Log.e(LOG_TAG, "value[" + value + "] is not found");
                    } else {
                        prefList.setValue(value);
                        prefList.setSummary(prefList.getEntries()[lindex]);
                    }
                }
            }

            // In "limited" mode the Enabled setting stays editable only for the listed operator
            // numerics. This runs after the fill, which enables every filled preference.
            String mno = SemSystemProperties.get("gsm.sim.operator.numeric");
            if ("limited".equals(mCode)) {
                if (!"45001".equals(mno) && !"20801".equals(mno) && !"26201".equals(mno)
                        && !"22801".equals(mno)) {
                    mEnabled.setEnabled(false);
                }
            }
        }

        /**
         * Only the audio codec selector is handled. Any other preference, or a missing profile,
         * returns false so default click handling runs.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (mProfile == null) {
                return false;
            }
            if (preference.getKey().equals(
                    this.getResources().getString(R.string.audio_codec_selector))) {
                Intent intent = new Intent(
                        getActivity(), AudioCodecSelector.class);
                // Forwards the unparsed "id" string, so the codec screen receives the same
                // identifier the editor was launched with.
                intent.putExtra("profileKey", mImsProfileEditorKey);
                startActivity(intent);
            } else {
                return false;
            }
            return true;
        }

        public boolean isValidPayload(String sendBw, String receiveBw, String payload) {
            return true;
        }
    }
}
