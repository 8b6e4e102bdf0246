/*
 * The phone that Robolectric stands in for: its device properties, the SIM cards and the stand-in
 * providers of the IMS service and its neighbours. Used by Start and tests.
 */
package com.samsung.advp.imssettings.host;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemProperties;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    /** Device properties that -D on the command line may set. */
    private static final String[] PROPERTY_PREFIXES = {
            "ro.", "persist.", "gsm.", "ril.", "isim.", "CscFeature_"};

    /** A complete ISIM on one VZW SIM unless the command line says otherwise. */
    private static final String[][] DEFAULTS = {
            {"persist.omc.sales_code", "VZW"},
            {"gsm.sim.operator.numeric", "311480"},
            {"ril.hasisim", "1"},
            {"isim.impi", "311480123456789@ims.mnc480.mcc311.3gppnetwork.org"},
            {"isim.domain", "ims.mnc480.mcc311.3gppnetwork.org"},
            {"isim.impu", "sip:+15551234567@ims.mnc480.mcc311.3gppnetwork.org,tel:+15551234567"},
            {"isim.pcscf", "pcscf1.vzims.com,pcscf2.vzims.com"},
    };

    private Device() {
    }

    /** The device properties, set at boot (DeviceApplication) before the app's classes load. */
    static void applyProperties() {
        for (String[] p : DEFAULTS) {
            SystemProperties.set(p[0], p[1]);
        }
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            String name = e.getKey().toString();
            for (String prefix : PROPERTY_PREFIXES) {
                if (name.startsWith(prefix)) {
                    SystemProperties.set(name, e.getValue().toString());
                }
            }
        }
    }

    /** SIM cards and providers. */
    public static void setUp(Application app) {
        insertSims(app);
        Robolectric.setupContentProvider(ImsSettingsProvider.class, "com.sec.ims.settings");
        Robolectric.setupContentProvider(DmConfigProvider.class, "com.samsung.rcs.dmconfigurationprovider");
        for (String authority : new String[] {"com.samsung.rcs.cmstore",
                "com.samsung.ims.entitlementconfig.provider", "com.samsung.ims.nsds.provider",
                "com.samsung.nsds.provider", "com.samsung.rcs.autoconfigurationprovider",
                "iwlansettings"}) {
            Robolectric.setupContentProvider(StoreProvider.class, authority);
        }
    }

    /**
     * Sends the dialer's secret code as the system does: to the receivers whose filters match it
     * (Robolectric registers manifest receivers by action only, so it is resolved here).
     */
    public static void sendSecretCode(Application app, String code) throws ReflectiveOperationException {
        Intent intent = new Intent("com.samsung.android.action.SECRET_CODE",
                Uri.parse("android_secret_code://" + code));
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(app, new Intent(intent).setClassName(app, info.activityInfo.name));
        }
    }

    /** Subscription N + 1 in slot N for each phone, with its own manager. */
    public static void insertSims(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        List<SubscriptionInfo> infos = new ArrayList<>();
        for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
            int subId = slot + 1;
            infos.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                    .setId(subId).setSimSlotIndex(slot).buildSubscriptionInfo());
            ((ShadowTelephonyManager) shadowOf(tm))
                    .setTelephonyManagerForSubscriptionId(subId, new TelephonyManager(app, subId));
        }
        SubscriptionManager sm = app.getSystemService(SubscriptionManager.class);
        shadowOf(sm).setActiveSubscriptionInfoList(infos);
    }
}
