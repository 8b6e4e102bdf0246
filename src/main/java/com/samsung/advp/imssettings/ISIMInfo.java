/*
 * Shows the ISIM state of the current SIM slot as preference summaries: whether an ISIM is
 * present, plus the IMPI, home domain, IMPU list and P-CSCF list. The activity hosts a single
 * fragment. The fragment loads values into its fields in updateInfo and writes them to the screen
 * in fillUi, which runs on every onResume. Choosing the SIM SLOT menu item moves to the id from
 * getNextPhoneId, then calls updateInfo and onResume, so the same fragment reloads and redraws for
 * that slot.
 */
package com.samsung.advp.imssettings;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.samsung.advp.imssettings.utils.ITelephonyManager;
import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.samsung.advp.imssettings.utils.TelephonyManagerWrapper;

import java.util.Arrays;

public class ISIMInfo extends PreferenceActivity {

    /**
     * Kept so the menu handler can reload and redraw this fragment after a slot change.
     */
    private ISIMInfoPreferenceFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragment = new ISIMInfoPreferenceFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item id 1 is the id onOptionsItemSelected handles, and its title shows the current slot,
        // for example "SIM SLOT 0".
        MenuItem itemSimSlot = menu.add(0, 1, 0, "SIM SLOT " + ImsSettingsUtility.getCurrentPhoneId());
        itemSimSlot.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        itemSimSlot.setEnabled(true);
        itemSimSlot.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // On a single-SIM device the item is hidden, so slot switching is offered only when there
        // is more than one SIM.
        if (!ImsSettingsUtility.isMultiSim(getApplicationContext())) {
            itemSimSlot.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case 1:
                item.setTitle("SIM SLOT " + ImsSettingsUtility.getNextPhoneId(getApplicationContext()));
                // updateInfo must come first, because it reads the slot through getCurrentPhoneId;
                // onResume then pushes the new field values into the summaries through fillUi.
                mFragment.updateInfo();
                mFragment.onResume();
                break;
            default :
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class ISIMInfoPreferenceFragment extends SummaryPreferenceFragment {

        private Preference mIsimPreference;
        private Preference mImpiPreference;
        private Preference mDomainPreference;
        private Preference mImpuPreference;
        private Preference mPcscfPreference;

        private boolean mHasIsim;
        private String mImpi;
        private String mDomain;
        private String [] mImpu;
        private String [] mPcscf;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.isim_info_preference);

            CharSequence title = getPreferenceScreen().getTitle();
            if (title != null && title.length() > 0) {
                final ActionBar ab = getActivity().getActionBar();
                if (ab != null) {
                    ab.setTitle(title);
                }
            }

            mIsimPreference = findPreference(R.string.isim_hasisim);
            mImpiPreference = findPreference(R.string.isim_impi);
            mDomainPreference = findPreference(R.string.isim_domain);
            mImpuPreference = findPreference(R.string.isim_impu);
            mPcscfPreference = findPreference(R.string.isim_pcscf);

            // Loaded here so the fields are already set when the first onResume calls fillUi.
            this.updateInfo();
        }

        @Override
        public void onResume() {
            super.onResume();
            fillUi();
        }

        private void fillUi() {
            // isimInfoCheck must run before the two array summaries. It replaces a null mImpu or
            // mPcscf with a one-element array holding an empty string, so those summaries read
            // "[]" rather than "null".
            mIsimPreference.setSummary(isimInfoCheck(mHasIsim));
            mImpiPreference.setSummary(mImpi);
            mDomainPreference.setSummary(mDomain);
            mImpuPreference.setSummary(Arrays.toString(mImpu));
            mPcscfPreference.setSummary(Arrays.toString(mPcscf));
        }

        /**
         * Builds a status line that starts with mHasIsim and adds a note for each missing value.
         * For example, with no ISIM and every field null it returns "false : Empty IMPI. Empty
         * Homedomain. Check IMPU. ".
         */
        private String isimInfoCheck(boolean isim) {

            String res = Boolean.toString(mHasIsim) + " : ";
            if (TextUtils.isEmpty(mImpi)) {
                res += "Empty IMPI. ";
            }

            if (TextUtils.isEmpty(mDomain)) {
                res += "Empty Homedomain. ";
            }

            if (mPcscf == null) {
                mPcscf = new String[1];
                mPcscf[0] = "";
            }

            boolean impuCheck = false;
            if (mImpu == null) {
                mImpu = new String[1];
                mImpu[0] = "";
            } else {
                // An IMPU list passes only if at least one entry is non-empty and starts with
                // "sip", so "sips:" entries pass too. A list holding only "tel:" entries still
                // adds "Check IMPU.".
                for (String check : mImpu) {
                    if (!TextUtils.isEmpty(check) && check.startsWith("sip")) {
                        impuCheck = true;
                        break;
                    }
                }
            }

            if (!impuCheck) {
                res += "Check IMPU. ";
            }

            return res;
        }

        public void updateInfo() {
            ITelephonyManager telephonyManager = TelephonyManagerWrapper
                    .getInstance(getContext());
            // Presence is checked for the slot from getCurrentPhoneId, the same slot whose
            // subscription id is used below.
            mHasIsim = ImsSettingsUtility.hasIsim(getActivity(), ImsSettingsUtility.getCurrentPhoneId());
            // The four fields are read when the slot has an ISIM. Otherwise they are cleared, so a
            // previous slot's values are not shown for this one.
            mImpi = null;
            mDomain = null;
            mImpu = null;
            mPcscf = null;
            if (mHasIsim) {
                final int subId = ImsSettingsUtility.getSubId(ImsSettingsUtility.getCurrentPhoneId());
                mImpi = telephonyManager.getIsimImpi(subId);
                mDomain = telephonyManager.getIsimDomain(subId);
                mImpu = telephonyManager.getIsimImpu(subId);
                mPcscf = telephonyManager.getIsimPcscf();
            }
        }
    }
}
