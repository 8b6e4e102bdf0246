package com.samsung.advp.imssettings.utils;

/**
 * The getters that take an int take a subscription id.
 */
public interface ITelephonyManager {
    boolean hasIsim();
    int getPhoneCount();
    String[] getIsimPcscf();
    String getIsimDomain();
    String getIsimDomain(int subId);
    String getIsimImpi();
    String getIsimImpi(int subId);
    String[] getIsimImpu();
    String[] getIsimImpu(int subId);
    String getSimOperator(int subId);
    String getSubscriberId(int subId);
}
