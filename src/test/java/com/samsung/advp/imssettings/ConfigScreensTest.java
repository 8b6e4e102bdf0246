/*
 * Robolectric tests for the IMS service switch screen, the DM node editor and the
 * self-provisioning screen. Each test opens a screen through the ImsTestBase helpers, changes
 * preferences or presses buttons, then checks both the widgets and what landed in the content
 * providers or settings. Reopening a screen after a change verifies that state is read back from
 * storage rather than held in the activity.
 */
package com.samsung.advp.imssettings;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfigScreensTest extends ImsTestBase {
    /**
     * Base URI of the 3GPP_IMS node tree; tests append a node name and read its VALUE column.
     */
    private static final String DM = "content://com.samsung.rcs.dmconfigurationprovider/omadm/./3GPP_IMS/";

    /**
     * The intent type carries the screen mode: null opens the default screen, "limited" the
     * reduced one.
     */
    private ImsServiceSwitchActivity switches(String mode) {
        return open(ImsServiceSwitchActivity.class,
                new Intent(app, ImsServiceSwitchActivity.class).setType(mode)).get();
    }

    /**
     * Casts without checking, so a key that is not a SwitchPreference fails the test with a
     * ClassCastException.
     */
    private static boolean on(android.app.Activity a, String key) {
        return ((SwitchPreference) pref(a, key)).isChecked();
    }

    @Test
    public void serviceSwitchesShowAndStoreStates() {
        ImsServiceSwitchActivity screen = switches(null);
        assertTrue(on(screen, "mmtel_master"));
        assertTrue(on(screen, "smsip"));
        assertFalse(on(screen, "cdpn"));

        // Turning the MMTel master off stores "0" for volte and disables the dependent SMS-over-IP
        // switch in the same step.
        change(pref(screen, "mmtel_master"), false);
        assertEquals("0", switchState("volte"));
        assertFalse(pref(screen, "smsip").isEnabled());
        change(pref(screen, "rcs_master"), false);
        assertEquals("0", switchState("rcs"));
        change(pref(screen, "cdpn"), true);
        assertEquals("1", switchState("cdpn"));

        // A fresh activity must show the stored states, proving they came from the provider and
        // not from the first screen.
        ImsServiceSwitchActivity again = switches(null);
        assertFalse(on(again, "mmtel_master"));
        assertFalse(on(again, "rcs_master"));
        assertTrue(on(again, "cdpn"));
    }

    @Test
    public void limitedModeEmptiesLimitedCategoryAndKoreanShipBuildNeedsOtp() {
        ImsServiceSwitchActivity limited = switches("limited");
        // In limited mode the limited category exists but holds no entries, while smsip is still
        // reachable elsewhere.
        assertEquals(0, ((android.preference.PreferenceGroup) pref(limited, "limited_category")).getPreferenceCount());
        assertNotNull(pref(limited, "smsip"));

        set("persist.omc.sales_code", "KTT");
        set("ro.product_ship", "true");
        // With the KTT sales code on a ship build the screen first asks for a code; a wrong entry
        // shows a refusal toast and closes the screen.
        ImsServiceSwitchActivity wrong = switches(null);
        ((EditText) shadowOf(dialog()).getView()).setText("00000");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.not_allowed_to_ship_build), toast());
        assertTrue(wrong.isFinishing());
        ImsServiceSwitchActivity cancelled = switches(null);
        // Cancelling the code dialog closes the screen too, so neither path leaves it open without
        // a valid code.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
    }

    /**
     * Titles in screen order; index 0 is the show-all switch, so node names start at index 1.
     */
    private static List<String> nodes(android.app.Activity a) {
        PreferenceScreen screen = (PreferenceScreen) pref(a, "dm_config");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            titles.add(screen.getPreference(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void dmEditorListsNodesAndWritesEdits() {
        DmConfigEditor editor = start(DmConfigEditor.class);
        List<String> shown = nodes(editor);
        assertEquals("Show All Values", shown.get(0));
        assertTrue(shown.contains("IMS_TEST_MODE"));
        assertTrue(shown.contains("TIMER_T1"));
        // DOMAIN_NAME stays hidden until show-all is turned on, as checked at the end of this
        // test.
        assertFalse(shown.contains("DOMAIN_NAME"));

        // Preference keys are the node path relative to the provider, so TIMER_T1 maps to the DM
        // URI plus that name.
        Preference timer = pref(editor, "omadm/./3GPP_IMS/TIMER_T1");
        change(timer, "3000");
        assertEquals("3000", read(DM + "TIMER_T1", "VALUE"));
        assertEquals("3000", timer.getSummary());

        // Setting IMS_TEST_MODE to 1 switches both volte and rcs off; setting it back to 0 turns
        // both on again.
        change(pref(editor, "omadm/./3GPP_IMS/IMS_TEST_MODE"), "1");
        assertEquals("0", switchState("volte"));
        assertEquals("0", switchState("rcs"));
        change(pref(editor, "omadm/./3GPP_IMS/IMS_TEST_MODE"), "0");
        assertTrue(on(switches(null), "mmtel_master"));
        assertTrue(on(switches(null), "rcs_master"));

        SwitchPreference all = (SwitchPreference) ((PreferenceScreen) pref(editor, "dm_config")).getPreference(0);
        // Show-all works by finishing and relaunching the editor, so the test reopens it from the
        // started intent.
        all.performClick((PreferenceScreen) pref(editor, "dm_config"));
        assertTrue(editor.isFinishing());
        Intent restart = nextStarted();
        assertTrue(nodes(open(DmConfigEditor.class, restart).get()).contains("DOMAIN_NAME"));
    }

    @Test
    public void koreanCodesGetDmClientEntry() {
        set("persist.omc.sales_code", "SKT");
        DmConfigEditor editor = start(DmConfigEditor.class);
        PreferenceScreen screen = (PreferenceScreen) pref(editor, "dm_config");
        // With SKT the DM client entry sits at index 1, directly after the show-all switch.
        assertEquals("DM Client Settings", screen.getPreference(1).getTitle());
        screen.getPreference(1).performClick(screen);
        // The click does not open a screen but sends a broadcast aimed at one package.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.samsung.ims.dm.IMS_DM_ADMIN_SETTING", sent.getAction());
        assertEquals("com.ims.dm", sent.getPackage());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void selfProvisioningButtonsFlipStates() {
        SelfProvisioning screen = start(SelfProvisioning.class);
        assertEquals("Provisioning : DISABLE", text(screen, R.id.provisioningStatus));
        assertEquals("Eab : DISABLE", text(screen, R.id.eabStatus));
        assertEquals("WIFI Activation : DISABLE", text(screen, R.id.VowifiStatus));

        // The button handler takes a View and is passed null here.
        screen.requestProvisioning(null);
        assertEquals("Provisioning : ENABLE", text(screen, R.id.provisioningStatus));
        assertEquals("Eab : ENABLE", text(screen, R.id.eabStatus));
        // Enabling provisioning also writes the system setting and the VOLTE_ENABLED DM node, not
        // only the label.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "allow_volte_provisioning", -1));
        assertEquals("1", read(DM + "VOLTE_ENABLED", "VALUE"));
        screen.requestWifiactivation(null);
        assertEquals("WIFI Activation : ENABLE", text(screen, R.id.VowifiStatus));

        // A second press flips each state back to DISABLE, so both buttons toggle.
        screen.requestProvisioning(null);
        screen.requestWifiactivation(null);
        assertEquals("Provisioning : DISABLE", text(screen, R.id.provisioningStatus));
        assertEquals("Eab : DISABLE", text(screen, R.id.eabStatus));
        assertEquals("WIFI Activation : DISABLE", text(screen, R.id.VowifiStatus));
    }
}
