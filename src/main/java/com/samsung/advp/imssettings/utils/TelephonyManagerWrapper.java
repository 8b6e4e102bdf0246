/*
 * Reads ISIM records, the phone count, the SIM operator and the subscriber id from the telephony
 * system service fetched once per wrapper. Methods without an id ask that default manager
 * directly. Methods with a subscription id first derive a manager bound to that id through
 * forSubscription, then make the same platform call on it. No state is shared beyond the one
 * manager field, and methods may be called in any order.
 */
package com.samsung.advp.imssettings.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * ITelephonyManager over the platform TelephonyManager. The overloads that take an int are given a
 * subscription id by their callers, so they ask the manager of that subscription.
 */
public class TelephonyManagerWrapper implements ITelephonyManager {
    private final TelephonyManager mTelephonyManager;

    private TelephonyManagerWrapper(Context context) {
        // The manager is looked up once here; every later call, including the per-subscription
        // ones, starts from this instance.
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Each call builds a fresh wrapper, so callers holding two results hold two separate managers
     * rather than a shared one.
     */
    public static ITelephonyManager getInstance(Context context) {
        return new TelephonyManagerWrapper(context);
    }

    private TelephonyManager forSubscription(int subId) {
        // A new subscription-bound manager is created on every call and nothing is cached, so each
        // per-id getter repeats this step.
        return mTelephonyManager.createForSubscriptionId(subId);
    }

    @Override
    public boolean hasIsim() {
        // True only when the card in the default slot carries an ISIM application, which is the
        // source of the Isim getters below.
        return mTelephonyManager.isApplicationOnUicc(TelephonyManager.APPTYPE_ISIM);
    }

    @Override
    public int getPhoneCount() {
        return mTelephonyManager.getPhoneCount();
    }

    @Override
    public String[] getIsimPcscf() {
        return mTelephonyManager.getIsimPcscf();
    }

    @Override
    public String getIsimDomain() {
        return mTelephonyManager.getIsimDomain();
    }

    @Override
    public String getIsimDomain(int subId) {
        return forSubscription(subId).getIsimDomain();
    }

    @Override
    public String getIsimImpi() {
        return mTelephonyManager.getIsimImpi();
    }

    @Override
    public String getIsimImpi(int subId) {
        return forSubscription(subId).getIsimImpi();
    }

    @Override
    public String[] getIsimImpu() {
        return mTelephonyManager.getIsimImpu();
    }

    @Override
    public String[] getIsimImpu(int subId) {
        return forSubscription(subId).getIsimImpu();
    }

    @Override
    public String getSimOperator(int subId) {
        return forSubscription(subId).getSimOperator();
    }

    @Override
    public String getSubscriberId(int subId) {
        return forSubscription(subId).getSubscriberId();
    }
}
