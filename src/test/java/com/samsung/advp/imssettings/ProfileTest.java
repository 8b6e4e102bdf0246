/*
 * Robolectric tests for the profile screens. ImsProfileList lists each slot's profiles and opens
 * ImsProfileEditor through an "id" extra. The editor saves on back, or shows an error dialog and
 * stays open when the input is invalid. AudioCodecSelector edits a profile's codec list and starts
 * AudioCodecWidgetService, and HDVoiceSettings either broadcasts or asks for an OTP. Results are
 * read back through the settings content provider, ImsSettingsUtility.getProfile,
 * DebugConfiguration, the "imssetting" shared preferences and the broadcasts Robolectric records.
 * Menu actions are chosen by numeric item id, so the tests depend on the order in which each
 * screen adds its menu items.
 */
package com.samsung.advp.imssettings;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.sec.ims.ImsManager;
import com.sec.ims.settings.DebugConfiguration;
import com.sec.ims.settings.ImsProfile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends ImsTestBase {
    private ImsProfileList list() {
        return start(ImsProfileList.class);
    }

    private static List<String> titles(Activity activity, String key) {
        // The key must name a PreferenceGroup; the tests pass the list's category key.
        PreferenceGroup group = (PreferenceGroup) pref(activity, key);
        StringBuilder sb = new StringBuilder();
        collect(group, sb);
        // String.split drops trailing empty strings, so the final "\n" adds no entry; an empty
        // group still yields a single "" element.
        return Arrays.asList(sb.toString().split("\n"));
    }

    private static void collect(PreferenceGroup group, StringBuilder sb) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // Titles are collected depth first, each group before its children; a null title is
            // appended as the text "null".
            sb.append(p.getTitle()).append("\n");
            if (p instanceof PreferenceGroup) {
                collect((PreferenceGroup) p, sb);
            }
        }
    }

    private ImsProfileEditor editor(String id) {
        Intent intent = new Intent(app, ImsProfileEditor.class).putExtra("id", id);
        return open(ImsProfileEditor.class, intent).get();
    }

    private int enabled(int id) {
        // Takes the digits after "enabled": in the stored profile JSON; for
        // {"name":"x","enabled":2} the result is 2. If the key is missing, replaceAll returns the
        // whole string and parseInt throws.
        return Integer.parseInt(read("content://com.sec.ims.settings/profile/" + id, "profile")
                .replaceAll(".*\"enabled\":(\\d+).*", "$1"));
    }

    @Test
    public void listShowsSlotProfilesAndTapOpensEditor() {
        ImsProfileList list = list();
        // The category title comes first, then that slot's profiles, then a second category with
        // its profile.
        assertEquals(Arrays.asList("General Profiles", "VZW_VoLTE", "GCF_VoLTE", "MDMN service",
                "Samsung_MDMN"), titles(list, "ims_profile_list"));
        // List preferences are keyed by profile id, so tapping "2" should open the editor with id
        // "2".
        tap(list, "2");
        Intent intent = nextStarted();
        assertEquals(ImsProfileEditor.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("id"));
    }

    @Test
    public void longPressDeletesProfile() {
        ImsProfileList list = list();
        ListView view = list.getFragmentManager().findFragmentById(android.R.id.content)
                .getView().findViewById(android.R.id.list);
        // position stays -1 if no GCF_VoLTE row exists; if there are several, the last match wins.
        int position = -1;
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof Preference && "GCF_VoLTE".equals(((Preference) item).getTitle())) {
                position = i;
            }
        }
        // Calls the long-press listener directly, using the adapter position as the row id too.
        view.getOnItemLongClickListener().onItemLongClick(view, new View(list), position, position);
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // The popup's first item is the one that deletes the profile.
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0));
        idle();
        // After the delete, the provider has no name for profile 2.
        assertNull(read("content://com.sec.ims.settings/profile/2", "name"));
        assertFalse(titles(list, "ims_profile_list").contains("GCF_VoLTE"));
    }

    @Test
    public void menuResetsAndEnablesOrDisablesAllProfiles() {
        ImsProfileList list = list();
        // Menu item 4 sets enabled to 0 on every profile, and item 3 sets it back to 2.
        shadowOf(list).clickMenuItem(4);
        assertEquals(0, enabled(1));
        assertEquals(0, enabled(2));
        shadowOf(list).clickMenuItem(3);
        assertEquals(2, enabled(1));
        assertEquals(2, enabled(2));

        // Profile 1 is deleted, a fake PANI is set and a codec preference is stored, so the reset
        // on item 2 can be seen undoing all three.
        app.getContentResolver().delete(android.net.Uri.parse("content://com.sec.ims.settings/profile/1"), null, null);
        DebugConfiguration.setDebugConfig(app, 0, "fake_pani", "x");
        app.getSharedPreferences("imssetting", 0).edit().putString("audio_codecVZW_VoLTE", "EVS").commit();
        shadowOf(list).clickMenuItem(2);
        idle();
        assertTrue(titles(list, "ims_profile_list").contains("VZW_VoLTE"));
        // The reset leaves fake_pani as an empty string rather than removing it.
        assertEquals("", DebugConfiguration.getDebugConfig(app, 0, "fake_pani", null));
        assertTrue(app.getSharedPreferences("imssetting", 0).getAll().isEmpty());
    }

    @Test
    public void bulkActionsAreNotOfferedInKoreanLimitedMode() {
        set("persist.omc.sales_code", "SKT");
        Intent intent = new Intent(app, ImsProfileList.class).setType("limited");
        ImsProfileList list = open(ImsProfileList.class, intent).get();
        // In limited mode with sales code "SKT", the reset item (2) is offered but the enable item
        // (3) is not.
        assertNotNull(shadowOf(list).getOptionsMenu().findItem(2));
        assertNull(shadowOf(list).getOptionsMenu().findItem(3));
        // Clicking item 4 here leaves profile 1 at 2, so the disable action does nothing in this
        // mode.
        shadowOf(list).clickMenuItem(4);
        assertEquals(2, enabled(1));
    }

    @Test
    public void simSlotSwitchShowsSecondSlot() {
        set("persist.radio.multisim.config", "dsds");
        com.samsung.advp.imssettings.host.Device.insertSims(app);
        ImsProfileList list = list();
        // The slot-switch item is visible only because dsds is configured and SIMs are inserted.
        assertTrue(shadowOf(list).getOptionsMenu().findItem(1).isVisible());
        shadowOf(list).clickMenuItem(1);
        idle();
        assertEquals(1, ImsSettingsUtility.getCurrentPhoneId());
        assertEquals(Arrays.asList("General Profiles", "TMB_VoLTE"), titles(list, "ims_profile_list"));
    }

    @Test
    public void editorFillsFieldsAndSavesEditsOnBack() {
        set("CscFeature_IMS_EnableEditableSetting", "true");
        ImsProfileEditor editor = editor("1");
        assertEquals("VZW_VoLTE", pref(editor, "name").getSummary());
        assertEquals("UDP", pref(editor, "transport").getSummary());
        assertTrue(((CheckBoxPreference) pref(editor, "ipsec")).isChecked());
        // Service checkboxes are keyed "svcKey:<network>:<service>" and network switches
        // "networkEnabled:<network>".
        assertTrue(((CheckBoxPreference) pref(editor, "svcKey:lte:smsip")).isChecked());
        assertFalse(((CheckBoxPreference) pref(editor, "svcKey:wifi:ss")).isChecked());
        assertTrue(((CheckBoxPreference) pref(editor, "networkEnabled:wifi")).isChecked());

        change(pref(editor, "name"), "VZW_Edited");
        change(pref(editor, "pdn"), "internet");
        // The IMPU field is comma-separated text that the editor saves as a list.
        change(pref(editor, "impu"), "sip:a@b.test,tel:+100");
        change(pref(editor, "sip_timer_1"), "3000");
        change(pref(editor, "transport"), "3");
        change(pref(editor, "ipsec"), false);
        change(pref(editor, "svcKey:lte:mmtel-video"), true);
        change(pref(editor, "networkEnabled:wifi"), false);
        change(pref(editor, "evs_payload"), "96");
        change(pref(editor, "evs_payload_ext"), "97");
        // Pressing back both saves the edits and finishes the editor.
        back(editor);
        assertTrue(editor.isFinishing());

        ImsProfile saved = ImsSettingsUtility.getProfile(app, 1);
        assertEquals("VZW_Edited", saved.getName());
        assertEquals("internet", saved.getPdn());
        assertEquals(Arrays.asList("sip:a@b.test", "tel:+100"), saved.getImpuList());
        assertEquals(3000, saved.getTimer1());
        // transport and ipsec are compared as the strings stored in the profile's ContentValues.
        assertEquals("3", saved.getAsContentValues().getAsString("transport"));
        assertEquals("false", saved.getAsContentValues().getAsString("ipsec"));
        assertTrue(saved.getServiceSet(ImsProfile.getNetworkType("lte"), false).contains("mmtel-video"));
        assertFalse(saved.isNetworkEnabled(ImsProfile.getNetworkType("wifi")));
        assertEquals("96", saved.getAsContentValues().getAsString("evs_payload"));
        assertEquals("97", saved.getAsContentValues().getAsString("evs_payload_ext"));
    }

    @Test
    public void limitedEditorUsesCarrierLayout() {
        set("persist.omc.sales_code", "SKT");
        set("gsm.sim.operator.numeric", "45005");
        Intent intent = new Intent(app, ImsProfileEditor.class).putExtra("id", "1").setType("limited");
        ImsProfileEditor editor = open(ImsProfileEditor.class, intent).get();
        // With sales code "SKT", numeric 45005 and limited mode, the carrier layout leaves out
        // ipsec, disables the enabled switch, empties limited_category and keeps one menu item.
        assertNull(pref(editor, "ipsec"));
        assertFalse(pref(editor, "enabled").isEnabled());
        assertEquals(0, ((PreferenceGroup) pref(editor, "limited_category")).getPreferenceCount());
        assertEquals("VZW_VoLTE", pref(editor, "name").getSummary());
        assertEquals(1, shadowOf(editor).getOptionsMenu().size());
    }

    @Test
    public void editorRefusesInvalidProfiles() {
        // Each row gives the preference key, the value to enter and the error dialog title
        // expected when going back.
        String[][] cases = {
                {"name", "", "The Name field cannot be empty."},
                {"pdn", "", "The PDN field cannot be empty."},
                {"pdn", "IMS", "Unsupported PDN [IMS]"},
                {"impu", "user@example.test", "IMPU must be a valid URI"},
                {"networkEnabled:nr", "true", "Service for network \"nr\" is empty."},
        };
        for (String[] c : cases) {
            // Each case uses a new editor, so an invalid edit never carries over into the next
            // one.
            ImsProfileEditor editor = editor("2");
            Preference p = pref(editor, c[0]);
            // Checkbox preferences take a Boolean value and the others take a String; the cast
            // gives both branches one type.
            change(p, p instanceof CheckBoxPreference ? (Object) Boolean.valueOf(c[1]) : c[1]);
            back(editor);
            assertEquals(c[2], shadowOf(dialog()).getTitle().toString());
            assertFalse(editor.isFinishing());
            // A refused save keeps the editor open and leaves the stored profile name unchanged.
            assertEquals("GCF_VoLTE", ImsSettingsUtility.getProfile(app, 2).getName());
        }
        ImsProfileEditor editor = editor("2");
        // Turning LTE off gives the empty-network error, and the stored profile keeps LTE enabled.
        change(pref(editor, "networkEnabled:lte"), false);
        back(editor);
        assertEquals("The Network field cannot be empty.", shadowOf(dialog()).getTitle().toString());
        assertTrue(ImsSettingsUtility.getProfile(app, 2).isNetworkEnabled(ImsProfile.getNetworkType("lte")));
    }

    @Test
    public void editorOpensWithoutProfileAndOnSlotWithoutImpu() {
        // An editor opened without an "id" extra must survive create, pause and stop.
        open(ImsProfileEditor.class, new Intent(app, ImsProfileEditor.class)).pause().stop();

        set("persist.radio.multisim.config", "dsds");
        set("ril.hasisim", "1,1");
        com.samsung.advp.imssettings.host.Device.insertSims(app);
        ImsSettingsUtility.setCurrentPhoneId(1);
        // With slot 1 selected, profile id "11" loads as "TMB_VoLTE".
        assertEquals("TMB_VoLTE", pref(editor("11"), "name").getSummary());
    }

    @Test
    public void gcfRatPaniSmsOverIpAndMcidGoToTheirStores() {
        set("gsm.sim.operator.numeric", "45005");
        ImsProfileEditor gcf = editor("2");
        assertTrue(((CheckBoxPreference) pref(gcf, "GcfInitalRat:lte")).isChecked());
        CheckBoxPreference lte = (CheckBoxPreference) pref(gcf, "GcfInitalRat:lte");
        // setChecked updates the box itself and change delivers the value to the listener;
        // afterwards the stored rat column is an empty string.
        lte.setChecked(false);
        change(lte, false);
        assertEquals("", read("content://com.sec.ims.settings/gcfinitrat", "rat"));

        tap(gcf, "p_access_network_info");
        ((EditTextPreference) pref(gcf, "p_access_network_info")).getEditText()
                .setText("3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=45005");
        // The positive button commits the dialog text, which is stored as the fake_pani debug
        // config.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=45005",
                DebugConfiguration.getDebugConfig(app, 0, "fake_pani", ""));

        CheckBoxPreference smsOverIp = (CheckBoxPreference) pref(gcf, "sms_over_ip_network_indication");
        assertTrue(smsOverIp.isChecked());
        change(smsOverIp, false);
        // Unchecking writes "0" to this OMA-DM node of the DM configuration provider.
        assertEquals("0", read("content://com.samsung.rcs.dmconfigurationprovider/omadm/./3GPP_IMS/sms_over_ip_network_indication", "VALUE"));

        assertEquals("tbd.sktelecom.com", ((EditTextPreference) pref(gcf, "mcid_settings")).getText());
        tap(gcf, "mcid_settings");
        ((EditTextPreference) pref(gcf, "mcid_settings")).getEditText().setText("mcid.operator.test");
        press(DialogInterface.BUTTON_POSITIVE);
        // get(0) expects the MCID broadcast to be the first one recorded in this test.
        Intent mcid = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.samsung.ims.android.ACTION_MCID_SETTING", mcid.getAction());
        assertEquals("mcid.operator.test", mcid.getStringExtra("mcms_server_uri"));
    }

    @Test
    public void editorMenuRegistersAndStoresEternalState() {
        ImsProfileEditor editor = editor("1");
        // Menu.FIRST is 1. FIRST registers the profile, FIRST+1 deregisters it, FIRST+2 enables it
        // (2) and FIRST+3 disables it (0).
        shadowOf(editor).clickMenuItem(android.view.Menu.FIRST);
        idle();
        ImsManager im = new ImsManager(app, null, 0);
        assertEquals("VZW_VoLTE", im.getRegistrationInfo()[0].getImsProfile().getName());
        // A DebugScreen opened while the profile is registered shows it as its first row.
        DebugScreen debug = start(DebugScreen.class);
        assertEquals("VZW_VoLTE", firstTitle(debug));
        shadowOf(editor).clickMenuItem(android.view.Menu.FIRST + 1);
        idle();
        assertEquals(0, im.getRegistrationInfo().length);

        shadowOf(editor).clickMenuItem(android.view.Menu.FIRST + 3);
        assertEquals(0, enabled(1));
        shadowOf(editor).clickMenuItem(android.view.Menu.FIRST + 2);
        assertEquals(2, enabled(1));
    }

    private static String firstTitle(Activity activity) {
        android.preference.PreferenceFragment f = (android.preference.PreferenceFragment)
                activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Assumes the screen has at least one preference; an empty screen throws.
        return f.getPreferenceScreen().getPreference(0).getTitle().toString();
    }

    private AudioCodecSelector codecs() {
        Intent intent = new Intent(app, AudioCodecSelector.class).putExtra("profileKey", "1");
        return open(AudioCodecSelector.class, intent).get();
    }

    @Test
    public void codecSelectorEditsCodecListAndSaves() {
        ImsProfileEditor editor = editor("1");
        tap(editor, "audio_codec_selector");
        Intent intent = nextStarted();
        assertEquals(AudioCodecSelector.class.getName(), intent.getComponent().getClassName());
        // The selector gets the profile id through the "profileKey" extra.
        assertEquals("1", intent.getStringExtra("profileKey"));

        AudioCodecSelector selector = open(AudioCodecSelector.class, intent).get();
        assertTrue(((CheckBoxPreference) pref(selector, "codecKey:AMRWB")).isChecked());
        // checkall is checked only while every codec box is checked, so unchecking EVS clears it.
        assertTrue(((CheckBoxPreference) pref(selector, "checkall")).isChecked());
        CheckBoxPreference evs = (CheckBoxPreference) pref(selector, "codecKey:EVS");
        change(evs, false);
        assertFalse(((CheckBoxPreference) pref(selector, "checkall")).isChecked());
        // Menu item 3 saves the codecs that are still checked, in list order. The EVS enable flag
        // follows the list: 0 without EVS, 1 with it.
        shadowOf(selector).clickMenuItem(3);
        ImsProfile saved = ImsSettingsUtility.getProfile(app, 1);
        assertEquals("AMRBE,AMRWB", saved.getAudioCodec());
        assertEquals(0, saved.getEnableEvsCodec());

        // Toggling checkall sets every codec box to the same state.
        change(pref(selector, "checkall"), true);
        assertTrue(((CheckBoxPreference) pref(selector, "codecKey:EVS")).isChecked());
        change(pref(selector, "checkall"), false);
        assertFalse(((CheckBoxPreference) pref(selector, "codecKey:AMRWB")).isChecked());

        // Editing codecList rebuilds the boxes, so a codecKey:G711 box now exists.
        change(pref(selector, "codecList"), "AMRWB,EVS,G711");
        assertNotNull(pref(selector, "codecKey:G711"));
        shadowOf(selector).clickMenuItem(3);
        saved = ImsSettingsUtility.getProfile(app, 1);
        assertEquals("AMRWB,EVS,G711", saved.getAudioCodec());
        assertEquals(1, saved.getEnableEvsCodec());
    }

    @Test
    public void codecWidgetShowsAudioInfoUntilClosed() {
        AudioCodecSelector selector = codecs();
        // Reads the static widget preference held by the fragment.
        SwitchPreference widget = AudioCodecSelector.AudioCodecFragment.mCodecWidgetPref;
        widget.performClick(((android.preference.PreferenceFragment) selector.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen());
        assertEquals(AudioCodecWidgetService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Robolectric only records the service start, so the service is built and created here.
        ServiceController<AudioCodecWidgetService> controller =
                Robolectric.buildService(AudioCodecWidgetService.class).create();
        AudioCodecWidgetService service = controller.get();
        // The floating view is a private field, so it is read by reflection.
        TextView info = findInfo(service);
        assertEquals("Audio Codec Info", info.getText().toString());
        app.sendBroadcast(new Intent(ImsSettingsUtility.AUDIO_INFO_UPDATED)
                .putExtra("CODEC_NAME", "EVS").putExtra("BIT_RATE", "13200"));
        idle();
        // The text is the codec name, three spaces, then the bit rate followed by " bit".
        assertEquals("EVS   13200 bit", info.getText().toString());
        // An end-of-call broadcast resets the text to the " : -" form.
        app.sendBroadcast(new Intent(ImsSettingsUtility.AUDIO_INFO_UPDATED).putExtra("IS_ENDCALL", true));
        idle();
        assertEquals("Audio Codec Info : -", info.getText().toString());

        ((View) info.getParent()).findViewById(R.id.close_icon).performClick();
        // The close icon stops the service and unchecks the widget preference.
        assertTrue(shadowOf((Service) service).isStoppedBySelf());
        assertFalse(widget.isChecked());
        controller.destroy();
        app.sendBroadcast(new Intent(ImsSettingsUtility.AUDIO_INFO_UPDATED).putExtra("CODEC_NAME", "AMRWB"));
        idle();
        // After destroy, broadcasts no longer update the stored codec name.
        assertNull(ImsSettingsUtility.getCodecName());
    }

    private static TextView findInfo(AudioCodecWidgetService service) {
        View floating = org.robolectric.util.ReflectionHelpers.getField(service, "mFloatingView");
        return floating.findViewById(R.id.widget_info);
    }

    @Test
    public void hdVoiceSettingsBroadcastsOrAsksForOtp() {
        set("gsm.sim.operator.numeric", "45001");
        ImsProfileEditor editor = editor("1");
        Preference hd = pref(editor, "hd_voice_settings");
        assertEquals(HDVoiceSettings.class.getName(), hd.getIntent().getComponent().getClassName());

        HDVoiceSettings open = start(HDVoiceSettings.class);
        // On a non-ship build, starting the screen sends the HD voice broadcast and finishes right
        // away.
        assertEquals("com.samsung.ims.action.hdvoicesettinginfo",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(open.isFinishing());

        set("ro.product_ship", "true");
        // Cleared so the later checks count only broadcasts sent after this point.
        shadowOf(app).clearBroadcastIntents();
        HDVoiceSettings ship = start(HDVoiceSettings.class);
        assertFalse(ship.isFinishing());
        ((android.widget.EditText) shadowOf(dialog()).getView()).setText("12345");
        press(DialogInterface.BUTTON_POSITIVE);
        // On a ship build the OTP dialog appears; entering "12345" gives the not-allowed toast,
        // finishes the screen and sends nothing.
        assertEquals(app.getString(R.string.not_allowed_to_ship_build), toast());
        assertTrue(ship.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        HDVoiceSettings cancelled = start(HDVoiceSettings.class);
        // Cancelling the OTP dialog also finishes the screen without a broadcast.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        set("gsm.sim.operator.numeric", "45005");
        // With numeric 45005, even a ship build finishes at once and sends exactly one broadcast.
        assertTrue(start(HDVoiceSettings.class).isFinishing());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }
}
