/*
 * Stand-in for the IMS service's client. One IMS service per device: the registrations and
 * listeners of each phone are shared by all instances. Profiles and service switches are read from
 * and written to the settings provider; callbacks come on the main looper, as from a service.
 */
package com.sec.ims;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.sec.ims.settings.ImsProfile;
import com.sec.ims.settings.ImsSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class ImsManager {
    private static final String LOG_TAG = "ImsManager";
    /** The stand-in service's version. */
    private static final int IMS_VERSION = 1;

    private static final Map<Context, Map<Integer, Phone>> sServices = new WeakHashMap<>();

    private static class Phone {
        final Map<Integer, ImsRegistration> registrations = new TreeMap<>();
        final List<IImsRegistrationListener> listeners = new ArrayList<>();
    }

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    private final Context mContext;
    private final ConnectionListener mListener;
    private final int mPhoneId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ImsManager(Context context, ConnectionListener listener, int phoneId) {
        mContext = context.getApplicationContext();
        mListener = listener;
        mPhoneId = phoneId;
    }

    private Phone phone(int phoneId) {
        synchronized (sServices) {
            Map<Integer, Phone> phones = sServices.get(mContext);
            if (phones == null) {
                phones = new TreeMap<>();
                sServices.put(mContext, phones);
            }
            Phone phone = phones.get(phoneId);
            if (phone == null) {
                phone = new Phone();
                phones.put(phoneId, phone);
            }
            return phone;
        }
    }

    public static int getImsVersion() {
        return IMS_VERSION;
    }

    public void connectService() {
        if (mListener != null) {
            mHandler.post(mListener::onConnected);
        }
    }

    public void disconnectService() {
        if (mListener != null) {
            mHandler.post(mListener::onDisconnected);
        }
    }

    public ImsProfile[] getCurrentProfile() {
        return getCurrentProfile(0);
    }

    /** The slot's profiles that are not MDMN profiles. */
    public ImsProfile[] getCurrentProfile(int phoneId) {
        List<ImsProfile> list = new ArrayList<>();
        Uri uri = ImsSettings.ProfileTable.CONTENT_URI.buildUpon()
                .fragment("simslot" + phoneId).build();
        try (Cursor c = mContext.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                do {
                    if (TextUtils.isEmpty(c.getString(c.getColumnIndexOrThrow("mdmn_type")))) {
                        list.add(new ImsProfile(c.getString(c.getColumnIndexOrThrow("profile"))));
                    }
                } while (c.moveToNext());
            }
        }
        return list.toArray(new ImsProfile[0]);
    }

    private ImsProfile readProfile(int id) {
        Uri uri = Uri.withAppendedPath(ImsSettings.ProfileTable.CONTENT_URI, Integer.toString(id))
                .buildUpon().fragment("simslot" + mPhoneId).build();
        try (Cursor c = mContext.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return new ImsProfile(c.getString(c.getColumnIndexOrThrow("profile")));
            }
        }
        return null;
    }

    public void registerProfile(List<Integer> ids) {
        Phone phone = phone(mPhoneId);
        for (int id : ids) {
            ImsProfile profile = readProfile(id);
            if (profile == null) {
                Log.e(LOG_TAG, "registerProfile: no profile " + id);
                continue;
            }
            ImsRegistration reg = new ImsRegistration(profile);
            phone.registrations.put(id, reg);
            for (IImsRegistrationListener l : new ArrayList<>(phone.listeners)) {
                notifyRegistered(l, reg);
            }
        }
    }

    public void deregisterProfile(List<Integer> ids, boolean disconnectPdn) {
        Phone phone = phone(mPhoneId);
        for (int id : ids) {
            final ImsRegistration reg = phone.registrations.remove(id);
            if (reg == null) {
                continue;
            }
            for (final IImsRegistrationListener l : new ArrayList<>(phone.listeners)) {
                mHandler.post(() -> {
                    try {
                        l.onDeregistered(reg, new ImsRegistrationError());
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "onDeregistered failed", e);
                    }
                });
            }
        }
    }

    public ImsRegistration[] getRegistrationInfo() {
        return phone(mPhoneId).registrations.values().toArray(new ImsRegistration[0]);
    }

    /** A new listener is told of the phone's current registrations first. */
    public void registerImsRegistrationListener(IImsRegistrationListener listener, int phoneId) {
        Phone phone = phone(phoneId);
        if (!phone.listeners.contains(listener)) {
            phone.listeners.add(listener);
            for (ImsRegistration reg : phone.registrations.values()) {
                notifyRegistered(listener, reg);
            }
        }
    }

    private void notifyRegistered(final IImsRegistrationListener listener, final ImsRegistration reg) {
        mHandler.post(() -> {
            try {
                listener.onRegistered(reg);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "onRegistered failed", e);
            }
        });
    }

    public void unregisterImsRegistrationListener(IImsRegistrationListener listener, int phoneId) {
        phone(phoneId).listeners.remove(listener);
    }

    public void enableService(String service, boolean enable) {
        ContentValues values = new ContentValues();
        values.put(service, enable ? 1 : 0);
        mContext.getContentResolver().update(Uri.parse("content://" + ImsSettings.AUTHORITY
                + "/imsswitch").buildUpon().fragment("simslot" + mPhoneId).build(), values, null, null);
    }

    public void enableVoLte(boolean enable) {
        enableService("volte", enable);
    }

    public void enableRcs(boolean enable) {
        enableService("rcs", enable);
    }
}
