/*
 * Shows the IMS registrations of the current SIM slot as a list of profiles with their identities,
 * services and P-CSCF. The activity connects an ImsManager and registers a registration listener
 * in onResume, and undoes both in onPause. Listener callbacks update the fragment's map of
 * registrations by profile id, then call the fragment's onResume, which rebuilds the whole screen
 * from that map. The fragment is hidden rather than removed on pause, so the map survives a pause
 * and resume. On multi-SIM devices a menu item cycles the slot, moving the manager and listener to
 * the new slot.
 */
package com.samsung.advp.imssettings;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.sec.ims.IImsRegistrationListener;
import com.sec.ims.ImsManager;
import com.sec.ims.ImsRegistration;
import com.sec.ims.ImsRegistrationError;

public class DebugScreen extends PreferenceActivity {
    static final public String LOG_TAG = DebugScreen.class.getSimpleName();

    private DebugScreenPreferenceFragment mFragment;

    private ImsManager mImsManager;

    /**
     * Runs once the manager's service is bound. It repaints only when the fragment is attached and
     * visible, since update needs the preference screen.
     */
    private ImsManager.ConnectionListener imsConnectionlistener = new ImsManager.ConnectionListener() {
        @Override
        public void onConnected() {
            Log.d(LOG_TAG, "onConnected: ImsManager is ready");
            if (!mFragment.isAdded() || mFragment.isHidden()) {
                return;
            }
            mFragment.onResume();
        }

        @Override
        public void onDisconnected() {
            Log.d(LOG_TAG, "onDisconnected: ImsManager is disconnected");
        }
    };

    /**
     * Callbacks come on a binder thread, so the list and the screen are changed on the UI thread.
     */
    IImsRegistrationListener mRegListener = new IImsRegistrationListener.Stub() {

        @Override
        public void onRegistered(final ImsRegistration regi) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The profile id is the map key, so removing and then putting leaves exactly
                    // one entry per profile, holding the newest registration.
                    if (regi != null) {
                        mFragment.removeImsRegistrationList(regi);
                        mFragment.putImsRegistrationList(regi);
                    }

                    if (!mFragment.isAdded() || mFragment.isHidden()) {
                        return;
                    }

                    mFragment.onResume();
                }
            });
        }

        @Override
        public void onDeregistered(final ImsRegistration regi, ImsRegistrationError error)
                throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The error is not shown; a deregistered profile simply disappears from the
                    // list.
                    if (regi != null) {
                        mFragment.removeImsRegistrationList(regi);
                    }
                    if (!mFragment.isAdded() || mFragment.isHidden()) {
                        return;
                    }
                    mFragment.onResume();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragment = new DebugScreenPreferenceFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new manager is built on each resume for the slot in use at that moment. The listener
        // is registered under the same slot so that onPause can unregister it.
        mImsManager = new ImsManager(this, imsConnectionlistener,
                ImsSettingsUtility.getCurrentPhoneId());
        mImsManager.connectService();

        mImsManager.registerImsRegistrationListener(mRegListener,
                ImsSettingsUtility.getCurrentPhoneId());

        // After the first resume, onPause has left the fragment added but hidden, so it is shown
        // again; otherwise it is placed into the content view.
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
            mImsManager.unregisterImsRegistrationListener(mRegListener,
                    ImsSettingsUtility.getCurrentPhoneId());
            mImsManager.disconnectService();
        }

        // Hiding keeps the fragment and its registration map for the next onResume.
        if (mFragment.isAdded()) {
            getFragmentManager().beginTransaction().hide(mFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem item = menu.add(0, 1, 0, "SIM SLOT " + ImsSettingsUtility.getCurrentPhoneId());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item.setEnabled(true);
        // This call overrides the earlier SHOW_AS_ACTION_NEVER; the item is always in the action
        // bar.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // On a single-SIM device the slot item is hidden, so the slot cannot be changed from this
        // screen.
        if (!ImsSettingsUtility.isMultiSim(getApplicationContext())) {
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // The listener was registered under the slot in use before the switch.
                int prevPhoneId = ImsSettingsUtility.getCurrentPhoneId();
                // The item title is updated to the slot that getNextPhoneId returns.
                int phoneId = ImsSettingsUtility.getNextPhoneId(getApplicationContext());
                item.setTitle("SIM SLOT " + phoneId);
                // Old entries belong to the previous slot and are cleared. The map stays empty
                // until registration callbacks for the new slot arrive.
                if (mImsManager != null) {
                    mImsManager.unregisterImsRegistrationListener(mRegListener, prevPhoneId);
                    mFragment.clearImsRegistrationList();
                    mImsManager = ImsSettingsUtility.switchImsManager(this, mImsManager,
                            imsConnectionlistener, phoneId);
                    mImsManager.registerImsRegistrationListener(mRegListener, phoneId);
                }
                // Repaints at once, so the empty placeholder shows right after a switch.
                mFragment.onResume();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class DebugScreenPreferenceFragment extends SummaryPreferenceFragment {
        /**
         * Registrations keyed by profile id. SparseArray keeps its keys sorted, so categories
         * appear in ascending profile id order. It is changed only on the UI thread, through the
         * activity's posted runnables and menu handler.
         */
        private final SparseArray<ImsRegistration> mImsRegistrationList =
                new SparseArray<ImsRegistration>();

        public void putImsRegistrationList(ImsRegistration reg) {
            mImsRegistrationList.put(reg.getImsProfile().getId(), reg);
        }

        public void removeImsRegistrationList(ImsRegistration reg) {
            mImsRegistrationList.remove(reg.getImsProfile().getId());
        }

        public void clearImsRegistrationList() {
            mImsRegistrationList.clear();
        }

        /**
         * Rebuilds the screen from scratch on each call: every preference is removed, then either
         * one placeholder or one category per registration with four entries is added. It needs
         * the preference screen that onCreate inflates.
         */
        public synchronized void update() {
            getPreferenceScreen().removeAll();

            if (mImsRegistrationList.size() == 0) {
                Preference info = new Preference(getActivity());
                info.setTitle("(no profiles are registered)");
                getPreferenceScreen().addPreference(info);
                return;
            }

            //print all profiles which have ims registration
            for (int i = 0; i < mImsRegistrationList.size(); ++i) {
                ImsRegistration reg = mImsRegistrationList.valueAt(i);

                PreferenceCategory profile = new PreferenceCategory(getActivity());
                profile.setTitle(reg.getImsProfile().getName());
                getPreferenceScreen().addPreference(profile);

                Preference impu = new Preference(getActivity());
                impu.setTitle("IMPU");
                impu.setSummary(reg.getImpuList().toString());
                profile.addPreference(impu);

                Preference impi = new Preference(getActivity());
                impi.setTitle("IMPI");
                impi.setSummary(reg.getImpi().toString());
                profile.addPreference(impi);

                Preference services = new Preference(getActivity());
                services.setTitle("SERVICES");
                services.setSummary(reg.getServices().toString());
                profile.addPreference(services);

                Preference pcscf = new Preference(getActivity());
                // A P-CSCF equal to this one fixed address gets a different title; the summary
                // shows the address either way.
                if (reg.getPcscf().equals("fd00:976a:c305:59::4")) {
                    pcscf.setTitle("P-CSCF - Using Jansky network");
                } else {
                    pcscf.setTitle("P-CSCF");
                }
                pcscf.setSummary(reg.getPcscf());
                profile.addPreference(pcscf);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.debug_screen_preference);

            // The title comes from the inflated XML screen; a missing or empty title leaves the
            // action bar title unchanged.
            CharSequence title = getPreferenceScreen().getTitle();
            if (title != null && title.length() > 0) {
                ActionBar actionBar = getActivity().getActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }

            update();
        }

        @Override
        public void onResume() {
            super.onResume();

            update();
        }
    }
}
