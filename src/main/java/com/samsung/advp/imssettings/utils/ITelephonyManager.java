package com.samsung.advp.imssettings.utils;

/**
 * The SIM getters take a subscription id, while the ISIM overloads take a phone slot index.
 */
public interface ITelephonyManager {
    boolean hasIsim();
    int getPhoneCount();
    String[] getIsimPcscf();
    String getIsimDomain();
    String getIsimDomain(int phoneId);
    String getIsimImpi();
    String getIsimImpi(int phoneId);
    String[] getIsimImpu();
    String[] getIsimImpu(int phoneId);
    String getSimOperator(int subId);
    String getSubscriberId(int subId);
}
