/*
 * Stand-in for the phone's SIM cards: a Robolectric shadow of TelephonyManager that answers from
 * device properties. Per slot, as the platform keeps them: gsm.sim.operator.numeric and
 * ril.hasisim (comma lists, one entry a slot). The ISIM records: isim.impi, isim.domain,
 * isim.impu and isim.pcscf (the last two comma lists); slot N > 0 adds the suffix ".N".
 * persist.radio.multisim.config "dsds" or "dsda" makes two phones. The manager of subscription N
 * belongs to slot N - 1 (see Device); the default one to slot 0.
 */
package com.samsung.advp.imssettings.host;

import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(TelephonyManager.class)
public class ShadowSimCard extends ShadowTelephonyManager {
    @RealObject
    private TelephonyManager mRealManager;

    private int slot() {
        int subId = ReflectionHelpers.getField(mRealManager, "mSubId");
        return subId >= 1 && subId <= 2 ? subId - 1 : 0;
    }

    private String isim(String name) {
        int slot = slot();
        String value = SystemProperties.get(slot == 0 ? name : name + "." + slot, "");
        return TextUtils.isEmpty(value) ? null : value;
    }

    private String[] isimList(String name) {
        String value = isim(name);
        return value == null ? null : value.split(",");
    }

    @Implementation
    protected String getIsimImpi() {
        return isim("isim.impi");
    }

    @Implementation
    protected String getIsimDomain() {
        return isim("isim.domain");
    }

    @Implementation
    protected String[] getIsimImpu() {
        return isimList("isim.impu");
    }

    @Implementation
    protected String[] getIsimPcscf() {
        return isimList("isim.pcscf");
    }

    @Implementation
    protected boolean isApplicationOnUicc(int appType) {
        return appType == TelephonyManager.APPTYPE_ISIM
                && "1".equals(TelephonyManager.getTelephonyProperty(slot(), "ril.hasisim", "0"));
    }

    @Override
    @Implementation
    protected String getSimOperator() {
        return TelephonyManager.getTelephonyProperty(slot(), "gsm.sim.operator.numeric", "");
    }

    @Override
    @Implementation
    protected int getPhoneCount() {
        String config = SystemProperties.get("persist.radio.multisim.config", "");
        return "dsds".equals(config) || "dsda".equals(config) ? 2 : 1;
    }
}
