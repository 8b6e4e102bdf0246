/*
 * Robolectric tests for the global settings editor, which shows one SIM slot's values from the
 * global settings provider and writes edits back. Edits are held until the user leaves with back
 * or a menu action, so each test changes preferences, triggers that exit and then reads the
 * provider. The options menu offers editing, save-and-exit, reset, slot switching and, for some
 * operators, saving the autoconfig XML; these are addressed as Menu.FIRST plus an offset.
 */
package com.samsung.advp.imssettings;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.EditText;

import com.samsung.advp.imssettings.utils.ImsSettingsUtility;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GlobalSettingsTest extends ImsTestBase {
    /**
     * Slot 0 row of the global table; appending a #simslot fragment addresses another slot, as in
     * the slot-switch test.
     */
    private static final String GLOBAL = "content://com.sec.ims.settings/global";

    /**
     * The intent type selects the mode: null for the full editor, "limited" for the reduced one.
     */
    private GlobalSettingsEditor editor(String mode) {
        return open(GlobalSettingsEditor.class,
                new Intent(app, GlobalSettingsEditor.class).setType(mode)).get();
    }

    @Test
    public void editorShowsSlotSettingsAndSavesEditsOnBack() {
        GlobalSettingsEditor editor = editor(null);
        assertEquals("VZW", editor.getActionBar().getTitle());
        assertEquals("1200", pref(editor, "publish_timer").getSummary());
        assertTrue(((CheckBoxPreference) pref(editor, "enable_ims")).isChecked());
        assertEquals("PS", ((ListPreference) pref(editor, "ss_domain_setting")).getValue());
        assertFalse(pref(editor, "ussd_domain").isEnabled());

        change(pref(editor, "enable_ims"), false);
        change(pref(editor, "publish_timer"), "900");
        // An empty value is not stored as an empty string; after back the column reads as null.
        change(pref(editor, "cap_poll_interval"), "");
        back(editor);
        assertTrue(editor.isFinishing());
        assertEquals("0", read(GLOBAL, "enable_ims"));
        assertEquals("900", read(GLOBAL, "publish_timer"));
        assertNull(read(GLOBAL, "cap_poll_interval"));
        // publish_timer is also written into the autoconfig presence node, so one edit updates two
        // providers.
        assertEquals("900", read("content://com.samsung.rcs.autoconfigurationprovider/root/application/1/presence/",
                "publishtimer"));

        GlobalSettingsEditor again = editor(null);
        assertFalse(((CheckBoxPreference) pref(again, "enable_ims")).isChecked());
        assertEquals("900", pref(again, "publish_timer").getSummary());
    }

    @Test
    public void emptyNameIsRefusedAndExitCloses() {
        GlobalSettingsEditor editor = editor(null);
        change(pref(editor, "mnoname"), "");
        change(pref(editor, "publish_timer"), "1");
        // FIRST + 2 is the save-and-exit item; with an empty name it shows the error dialog
        // instead of saving.
        shadowOf(editor).clickMenuItem(android.view.Menu.FIRST + 2);
        idle();
        assertEquals("The Name field cannot be empty.", shadowOf(dialog()).getTitle().toString());
        assertFalse(editor.isFinishing());
        // Nothing was written, so publish_timer keeps its default 1200 rather than the pending 1.
        assertEquals("1200", read(GLOBAL, "publish_timer"));
        // The negative button leaves without saving, which closes the editor.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void menuAllowsEditingResetsAndSwitchesSlot() {
        set("persist.radio.multisim.config", "dsds");
        com.samsung.advp.imssettings.host.Device.insertSims(app);
        GlobalSettingsEditor editor = editor(null);
        // FIRST + 1 unlocks editing, which enables ussd_domain that is disabled by default.
        shadowOf(editor).clickMenuItem(android.view.Menu.FIRST + 1);
        assertTrue(pref(editor, "ussd_domain").isEnabled());

        ContentValues values = new ContentValues();
        values.put("publish_timer", "5");
        app.getContentResolver().update(Uri.parse(GLOBAL), values, null, null);
        change(pref(editor, "cap_poll_interval"), "1");
        // FIRST + 3 resets to defaults, overriding both the outside write of 5 and the unsaved
        // edit of 1.
        shadowOf(editor).clickMenuItem(android.view.Menu.FIRST + 3);
        assertEquals("1200", read(GLOBAL, "publish_timer"));
        assertEquals("625000", read(GLOBAL, "cap_poll_interval"));

        change(pref(editor, "src_throttle_publish"), "30");
        // FIRST switches slot; the pending edit is saved to slot 0 before the editor reloads for
        // slot 1, whose operator is TMB.
        shadowOf(editor).clickMenuItem(android.view.Menu.FIRST);
        assertEquals("625000", read(GLOBAL, "cap_poll_interval"));
        assertEquals("30", read(GLOBAL, "src_throttle_publish"));
        assertEquals(1, ImsSettingsUtility.getCurrentPhoneId());
        assertEquals("TMB", editor.getActionBar().getTitle());
        assertEquals("3GPP", ((ListPreference) pref(editor, "sms_format")).getValue());
        back(editor);
        // Slot 1 keeps its own value "0", so the edit of 30 made on slot 0 did not leak across.
        assertEquals("0", read(GLOBAL + "#simslot1", "src_throttle_publish"));
    }

    @Test
    public void configXmlIsSavedToExternalStorage() throws Exception {
        set("persist.omc.sales_code", "ATT");
        GlobalSettingsEditor att = editor(null);
        assertEquals("Save Autoconfig XML",
                shadowOf(att).getOptionsMenu().findItem(android.view.Menu.FIRST + 4).getTitle());
        shadowOf(att).clickMenuItem(android.view.Menu.FIRST + 4);
        // Request code 6 and a denied result stand for the user refusing storage access, which
        // only shows a toast.
        att.onRequestPermissionsResult(6, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("No permission to save", toast());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(att).clickMenuItem(android.view.Menu.FIRST + 4);
        File xml = new File(Environment.getExternalStorageDirectory(), "autoconfig.xml");
        // With permission granted the file content must equal the provider's raw column exactly.
        assertEquals(read("content://com.samsung.rcs.autoconfigurationprovider/info/raw_config_xml_file",
                "raw_config_xml_file"), new String(Files.readAllBytes(xml.toPath())));

        ContentValues json = new ContentValues();
        // Content that is JSON rather than XML is refused with a toast instead of being written.
        json.put("raw_config_xml_file", "{\"version\": 1}");
        app.getContentResolver().update(Uri.parse(
                "content://com.samsung.rcs.autoconfigurationprovider/info/raw_config_xml_file"), json, null, null);
        shadowOf(att).clickMenuItem(android.view.Menu.FIRST + 4);
        assertEquals("No Autoconfiguration XML file has been received", toast());

        set("persist.omc.sales_code", "TMB");
        GlobalSettingsEditor tmb = editor(null);
        // For TMB the same menu item writes device_config.xml, checked by the provisioning
        // document it contains.
        shadowOf(tmb).clickMenuItem(android.view.Menu.FIRST + 4);
        assertTrue(new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "device_config.xml").toPath())).contains("wap-provisioningdoc"));
    }

    @Test
    public void limitedModeHidesEditableSettingsUnlessCscAllows() {
        GlobalSettingsEditor limited = editor("limited");
        // Limited mode drops the editable category and its entries unless the CSC feature is set
        // to true.
        assertNull(pref(limited, "editable_category"));
        assertNull(pref(limited, "avail_cache_exp"));
        set("CscFeature_IMS_EnableEditableSetting", "true");
        assertTrue(pref(editor("limited"), "sms_format") != null);
    }

    @Test
    public void editListTakesFreeInputAndOffersItAgain() {
        GlobalSettingsEditor editor = editor(null);
        EditListPreference list = (EditListPreference) pref(editor, "sms_format");
        // The last entry is a free-input slot labelled "Input:" with nothing after it yet.
        assertEquals(Arrays.asList("3GPP", "3GPP2", "Input:"), Arrays.asList(list.getEntries()));

        tap(editor, "sms_format");
        shadowOf(dialog()).clickOnItem(2);
        idle();
        ((EditText) shadowOf(dialog()).getView()).setText("IMS");
        // The neutral button drops the typed text, so the value stays the one set before.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("3GPP2", list.getValue());

        tap(editor, "sms_format");
        shadowOf(dialog()).clickOnItem(2);
        idle();
        ((EditText) shadowOf(dialog()).getView()).setText("IMS");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("IMS", list.getValue());
        // Accepting free input stores it as the value and relabels the input entry with the typed
        // text.
        assertEquals("Input:IMS", list.getEntries()[2].toString());
        back(editor);
        assertEquals("IMS", read(GLOBAL, "sms_format"));

        GlobalSettingsEditor again = editor(null);
        EditListPreference reopened = (EditListPreference) pref(again, "sms_format");
        // After a reopen the entry is rebuilt from the stored value, so the free input is still
        // offered.
        assertEquals("Input:IMS", reopened.getEntries()[2].toString());
        assertEquals("IMS", reopened.getValue());
        tap(again, "sms_format");
        shadowOf(dialog()).clickOnItem(0);
        idle();
        // Picking a fixed entry again replaces the free value.
        assertEquals("3GPP", reopened.getValue());
    }
}
