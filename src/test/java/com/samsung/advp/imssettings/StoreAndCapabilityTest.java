/*
 * Robolectric tests for CMStoreSettings, which edits the debug flags kept at the userdebugflag
 * provider URI and writes them on back, and for FakeCapability, which adds a feature for a number
 * that starts with "+". Both tests check the toasts and broadcasts Robolectric records, along with
 * the stored values.
 */
package com.samsung.advp.imssettings;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sec.ims.options.CapabilityManager;
import com.sec.ims.options.Capabilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreAndCapabilityTest extends ImsTestBase {
    private static final String FLAGS = "content://com.samsung.rcs.cmstore/userdebugflag";

    @Test
    public void cmStoreFlagsAreEditedAndSaved() {
        CMStoreSettings settings = start(CMStoreSettings.class);
        assertEquals(app.getString(R.string.cmstore_settings), settings.getActionBar().getTitle());
        assertTrue(((CheckBoxPreference) pref(settings, "debug_flag")).isChecked());
        assertEquals("https://cmstore.example.invalid", pref(settings, "server_url").getSummary());
        assertEquals("info", ((ListPreference) pref(settings, "log_level")).getValue());

        change(pref(settings, "debug_flag"), false);
        change(pref(settings, "server_url"), "https://cm.operator.test");
        // ttt_note is edited, but the stored value is still "demo" afterwards, so that edit is not
        // saved.
        change(pref(settings, "ttt_note"), "changed");
        back(settings);
        assertTrue(settings.isFinishing());
        assertEquals("https://cm.operator.test", read(FLAGS, "server_url"));
        assertEquals("demo", read(FLAGS, "ttt_note"));

        // A second screen reads the saved values back from the provider.
        CMStoreSettings again = start(CMStoreSettings.class);
        assertFalse(((CheckBoxPreference) pref(again, "debug_flag")).isChecked());
        assertEquals("https://cm.operator.test", pref(again, "server_url").getSummary());
    }

    @Test
    public void cmStoreWritesNothingWithoutEditsAndFullSendsStorageLow() {
        app.getContentResolver().delete(android.net.Uri.parse(FLAGS), null, null);
        CMStoreSettings settings = start(CMStoreSettings.class);
        // With no flags row and no edits, menu item 1 finishes the screen without writing
        // anything.
        shadowOf(settings).clickMenuItem(1);
        assertTrue(settings.isFinishing());
        assertNull(read(FLAGS, "server_url"));

        // Menu item 2 broadcasts ACTION_DEVICE_STORAGE_LOW and shows a toast.
        shadowOf(settings).clickMenuItem(2);
        assertEquals(Intent.ACTION_DEVICE_STORAGE_LOW, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("DEVICE STORAGE LOW", toast());
    }

    @Test
    public void fakeCapabilityIsAddedForNumbersWithPlus() throws Exception {
        ActivityController<FakeCapability> controller = Robolectric.buildActivity(FakeCapability.class).create();
        FakeCapability screen = controller.get();
        EditText number = screen.findViewById(R.id.editURI);
        number.setText("+15550001111");
        // The first add comes before the capability service connects and is refused with a toast;
        // idle lets the connection complete.
        screen.addFakeCapability(null);
        assertEquals("Not connected to CapabilityService, yet. Try again.", toast());
        idle();

        ((CheckBox) screen.findViewById(R.id.checkBoxFeature)).setChecked(true);
        screen.addFakeCapability(null);
        assertEquals("Successfully added.", toast());
        // A successful add clears the number field.
        assertEquals("", number.getText().toString());
        Capabilities caps = new CapabilityManager(app).getCapabilitiesByNumber("+15550001111", 0);
        assertTrue(Capabilities.dumpFeature(caps.getFeature()).contains("CHAT"));

        number.setText("15550002222");
        screen.addFakeCapability(null);
        // A number without a leading "+" is refused and nothing is stored; an empty number gets
        // the same message.
        assertEquals("Invalid number. Number should start with +.", toast());
        assertNull(new CapabilityManager(app).getCapabilitiesByNumber("15550002222", 0));
        number.setText("");
        screen.addFakeCapability(null);
        assertEquals("Invalid number. Number should start with +.", toast());
    }
}
