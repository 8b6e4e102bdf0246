/*
 * Robolectric tests for the IMS settings home screen and the small screens it opens. They cover
 * which mode secret dialer codes start, which entries each operator and build type keeps, GCF, PCT
 * and legacy SMS toggles, RCS and entitlement settings, the reset menu and the ISIM warning.
 * Operator changes are made by setting the sales code property before a screen is opened, since
 * the screen reads it while building.
 */
package com.samsung.advp.imssettings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.samsung.advp.imssettings.host.Device;
import com.sec.ims.settings.DebugConfiguration;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends ImsTestBase {
    private MainActivity home(String mode) {
        Intent intent = new Intent(app, MainActivity.class);
        intent.setType(mode);
        return open(MainActivity.class, intent).get();
    }

    /**
     * Scans every gcfconfig row for the enable key, with column 0 as the name and column 1 as its
     * value; null if the key is absent.
     */
    private String gcfEnable() {
        try (android.database.Cursor c = query("content://com.sec.ims.settings/gcfconfig")) {
            while (c.moveToNext()) {
                if ("GCF_CONFIG_ENABLE".equals(c.getString(0))) {
                    return c.getString(1);
                }
            }
        }
        return null;
    }

    @Test
    public void secretCode467OpensFullHomeAfterLimitedHome() throws Exception {
        Device.sendSecretCode(app, "77467");
        MainActivity limited = open(MainActivity.class, nextStarted()).get();
        // The limited home has no options menu item 1, and back closes it.
        assertNull(shadowOf(limited).getOptionsMenu().findItem(1));
        back(limited);
        assertTrue(limited.isFinishing());

        // Code 467 starts the home screen in full mode, marked by the "all" type.
        Device.sendSecretCode(app, "467");
        Intent intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("all", intent.getType());

        MainActivity home = open(MainActivity.class, intent).get();
        PreferenceScreen root = (PreferenceScreen) pref(home, "volte_settings_main");
        assertNotNull(pref(home, "gcf_mode"));
        assertNotNull(pref(home, "rcs_home_pref"));
        // The first category of the full home holds 10 entries.
        assertEquals(10, ((PreferenceGroup) root.getPreference(0)).getPreferenceCount());
        assertEquals("Reset to default", shadowOf(home).getOptionsMenu().findItem(1).getTitle());
    }

    @Test
    public void dialerCodeChoosesModeBySalesCodeAndChinaForcesLimited() throws Exception {
        // With the default sales code 77467 opens limited mode; with FTM it opens full mode.
        Device.sendSecretCode(app, "77467");
        assertEquals("limited", nextStarted().getType());
        set("persist.omc.sales_code", "FTM");
        Device.sendSecretCode(app, "77467");
        assertEquals("all", nextStarted().getType());

        MainActivity limited = home("limited");
        assertNull(pref(limited, "gcf_mode"));
        assertNull(shadowOf(limited).getOptionsMenu().findItem(1));

        set("persist.omc.sales_code", "CHM");
        assertNull(pref(home("all"), "gcf_mode"));
    }

    @Test
    public void everyHomeEntryOpensItsScreenInBothModes() throws Exception {
        for (String mode : new String[] {"all", "limited"}) {
            set("persist.omc.sales_code", "all".equals(mode) ? "VZW" : "TMB");
            openEntries(home(mode), (PreferenceGroup) null, mode);
        }
    }

    /**
     * Walks the tree depth first: groups with no intent are entered, entries with an intent are
     * clicked and the started screen opened. In full mode the forwarded type is null; in limited
     * mode it is "limited", so sub-screens inherit the mode.
     */
    private void openEntries(MainActivity home, PreferenceGroup group, String mode) throws Exception {
        PreferenceScreen root = (PreferenceScreen) pref(home, "volte_settings_main");
        PreferenceGroup g = group == null ? root : group;
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            android.preference.Preference p = g.getPreference(i);
            if (p instanceof PreferenceGroup && p.getIntent() == null) {
                openEntries(home, (PreferenceGroup) p, mode);
            } else if (p.getIntent() != null) {
                p.performClick(root);
                Intent intent = nextStarted();
                assertEquals("all".equals(mode) ? null : mode, intent.getType());
                // The target class comes from the intent's component, so an entry pointing at a
                // non-activity class fails here.
                Class<? extends android.app.Activity> cls = Class.forName(
                        intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
                assertNotNull(open(cls, intent).get());
            }
        }
    }

    @Test
    public void categoriesArePrunedPerOperator() {
        MainActivity vzw = home("all");
        // VZW keeps self provisioning and the logger but not entitlement entries; TMB swaps that
        // set.
        assertNotNull(pref(vzw, "self_provisioning"));
        assertNull(pref(vzw, "entitlement_config"));
        assertNull(pref(vzw, "entitlement_reset"));
        assertNotNull(pref(vzw, "debug_Imslogger"));

        set("persist.omc.sales_code", "TMB");
        MainActivity tmb = home("all");
        assertNull(pref(tmb, "self_provisioning"));
        assertNotNull(pref(tmb, "entitlement_config"));
        assertNotNull(pref(tmb, "entitlement_reset"));

        // A user ship build in limited mode keeps entitlement config but drops its reset and the
        // IMS logger.
        ShadowBuild.setType("user");
        set("ro.product_ship", "true");
        MainActivity shipLimited = home("limited");
        assertNotNull(pref(shipLimited, "entitlement_config"));
        assertNull(pref(shipLimited, "entitlement_reset"));
        assertNull(pref(shipLimited, "debug_Imslogger"));
    }

    @Test
    public void gcfModeOnAfterConfirmAndOffWithSalesCode() {
        MainActivity home = home("all");
        tap(home, "gcf_mode");
        // Refusing the confirm leaves GCF off and still stores "false".
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBoxPreference) pref(home, "gcf_mode")).isChecked());
        assertEquals("false", gcfEnable());

        tap(home, "gcf_mode");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("true", gcfEnable());
        // A fresh home reads GCF back as on from the provider.
        assertTrue(((CheckBoxPreference) pref(home("all"), "gcf_mode")).isChecked());

        tap(home, "gcf_mode");
        // A tap on a checked GCF entry shows a list instead of a confirm; item 0 turns it off.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals("false", gcfEnable());
    }

    @Test
    public void gcfModeStaysOnForCpwWithTestSim() {
        set("persist.omc.sales_code", "CPW");
        set("gsm.sim.operator.numeric", "00101");
        MainActivity home = home("all");
        tap(home, "gcf_mode");
        press(DialogInterface.BUTTON_POSITIVE);
        tap(home, "gcf_mode");
        assertEquals("!!! CAN NOT DISABLE GCF MODE CPW 00101 SIM !!!",
                shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(((CheckBoxPreference) pref(home, "gcf_mode")).isChecked());
        assertEquals("true", gcfEnable());
    }

    @Test
    public void pctAndLegacySmsModesSetProperties() {
        MainActivity home = home("all");
        tap(home, "pct_mode");
        // PCT mode toggles its property between "1" and the empty string.
        assertEquals("1", SystemProperties.get("persist.ims.pctmode"));
        tap(home, "pct_mode");
        assertEquals("", SystemProperties.get("persist.ims.pctmode"));
        tap(home, "sms_mode");
        // The legacy SMS entry toggles its property between "0" and "1", starting with "0".
        assertEquals("0", SystemProperties.get("persist.radio.ims.legacysmsip.enabled"));
        tap(home, "sms_mode");
        assertEquals("1", SystemProperties.get("persist.radio.ims.legacysmsip.enabled"));
    }

    @Test
    public void rcsPreferencesAreSavedAndShownAgain() {
        MainActivity home = home("all");
        change(pref(home, "rcs_home_pref"), "2");
        change(pref(home, "rcs_roaming_pref"), "1");
        MainActivity again = home("all");
        ListPreference homePref = (ListPreference) pref(again, "rcs_home_pref");
        assertEquals("2", homePref.getValue());
        // Summaries show the entry label for the stored value, not the raw value.
        assertEquals("Never", homePref.getSummary());
        assertEquals("Always ask", pref(again, "rcs_roaming_pref").getSummary());
    }

    @Test
    public void entitlementUrlReachesProviderOnlyWhenValid() {
        set("persist.omc.sales_code", "TMB");
        MainActivity home = home("all");
        String row = "content://com.samsung.ims.entitlementconfig.provider/config/entitlement_url";
        // The listener refuses a value that is not a URL, shows a toast and stores nothing.
        assertFalse(change(pref(home, "entitlement_url"), "not a url"));
        assertEquals("Invalid URL: not a url", toast());
        assertNull(read(row, "entitlement_url"));

        change(pref(home, "entitlement_url"), "https://es.operator.test/path");
        assertEquals("https://es.operator.test/path", read(row, "entitlement_url"));
    }

    @Test
    public void backWritesChangedValuesToGlobalSettings() {
        // Back with nothing changed writes nothing, so pct_mode stays absent from global settings.
        MainActivity unchanged = home("all");
        back(unchanged);
        assertTrue(unchanged.isFinishing());
        assertNull(read("content://com.sec.ims.settings/global", "pct_mode"));

        MainActivity home = home("all");
        change(pref(home, "pct_mode"), true);
        back(home);
        assertEquals("true", read("content://com.sec.ims.settings/global", "pct_mode"));
    }

    @Test
    public void resetToDefaultRestoresTheSlot() {
        // Four kinds of state are altered first: the profile row, the operator name, the volte
        // switch and a debug value.
        app.getContentResolver().delete(android.net.Uri.parse("content://com.sec.ims.settings/profile/1"), null, null);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("mnoname", "CHANGED");
        app.getContentResolver().update(android.net.Uri.parse("content://com.sec.ims.settings/global"), values, null, null);
        DebugConfiguration.setDebugConfig(app, 0, "fake_pani", "3GPP-E-UTRAN;utran-cell-id-3gpp=1");
        new com.sec.ims.ImsManager(app, null, 0).enableVoLte(false);

        MainActivity home = home("all");
        shadowOf(home).clickMenuItem(1);
        // Confirming menu item 1 restores all four for the slot, clearing the debug value to the
        // empty string.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("VZW_VoLTE", read("content://com.sec.ims.settings/profile/1", "name"));
        assertEquals("VZW", read("content://com.sec.ims.settings/global", "mnoname"));
        assertEquals("1", switchState("volte"));
        assertEquals("", DebugConfiguration.getDebugConfig(app, 0, "fake_pani", null));
    }

    @Test
    public void incompleteIsimShowsWarning() {
        home("all");
        assertNull(dialog());
        set("isim.impi", "");
        home("all");
        assertEquals(app.getString(R.string.not_valid_isim_information),
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void entitlementResetDeletesConfigAndCloses() {
        // The reset runs on start: it clears three stored values, shows a toast and finishes
        // without user input.
        EntitlementReset reset = start(EntitlementReset.class);
        assertNull(read("content://com.samsung.ims.entitlementconfig.provider/config", "entitlement_url"));
        assertNull(read("content://com.samsung.ims.nsds.provider/nsds_configs", "status"));
        assertNull(read("content://com.samsung.ims.nsds.provider/device_config", "device_config"));
        assertEquals("Reset Entitlement Settings", toast());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void imsLoggerStartsForcedLoggingAndCloses() {
        // Starting the logger screen sends one broadcast asking for forced logging, then finishes.
        ImsLogger logger = start(ImsLogger.class);
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.sec.imslogger.action_start", sent.getAction());
        assertEquals("com.sec.imslogger", sent.getPackage());
        assertEquals("FORCELOGGING", sent.getStringExtra("mode"));
        assertNotNull(toast());
        assertTrue(logger.isFinishing());
    }

    @Test
    public void cmccSecretCodeBroadcastsVolteEnable() throws Exception {
        // Code 8658 only broadcasts; no activity is started.
        Device.sendSecretCode(app, "8658");
        assertEquals("com.sec.android.internal.ims.CMCC_VOLTE",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(nextStarted());
    }
}
