/*
 * Robolectric tests for the read-only information screens: IMSInfo, ISIMInfo, DebugScreen and
 * SmkUpdatedInfo. Each screen's preference tree is flattened into "title: summary" lines and
 * compared with expected rows. Tests change what the screens see through system properties, an
 * imsupdate.json written into a temporary folder, ImsManager register and deregister calls, and
 * content-provider updates. Several checks re-read the same activity after a change, so they rely
 * on the screen's registration listener and on `idle()` running the main-thread work it posts.
 * Tests with two slots insert SIMs and click menu item 1, then confirm the slot through
 * ImsSettingsUtility.getCurrentPhoneId.
 */
package com.samsung.advp.imssettings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.samsung.advp.imssettings.host.Device;
import com.samsung.advp.imssettings.utils.ImsSettingsUtility;
import com.sec.ims.ImsManager;
import com.sec.ims.ImsRegistration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoScreensTest extends ImsTestBase {
    /**
     * JUnit gives each test a fresh directory and removes it afterwards, so an imsupdate.json
     * written under it cannot leak into another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** "title: summary" of every preference below the group, depth first. */
    private static List<String> lines(PreferenceGroup group) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // A preference with a null summary yields its bare title (a profile row such as
            // "VZW_VoLTE"); otherwise the line is "title: summary", e.g. "IMS Registration:
            // false".
            lines.add(p.getTitle() + (p.getSummary() != null ? ": " + p.getSummary() : ""));
            // A group's own line is added before its children, so a category header always comes
            // before its entries; the tests that index lines with get(n) or subList depend on this
            // order.
            if (p instanceof PreferenceGroup) {
                lines.addAll(lines((PreferenceGroup) p));
            }
        }
        return lines;
    }

    private static List<String> screen(Activity a) {
        // Expects the activity to host a PreferenceFragment in android.R.id.content; any other
        // fragment there makes the cast throw.
        return lines(((PreferenceFragment) a.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen());
    }

    private void register(int... ids) {
        // The varargs keep their order, so register(2, 1) passes profile 2 first.
        List<Integer> list = new ArrayList<>();
        for (int id : ids) {
            list.add(id);
        }
        // A new ImsManager is built on every call; the tests read the registration back through
        // other instances and through the screens' listeners.
        new ImsManager(app, null, 0).registerProfile(list);
        // Lets the registration callbacks reach the open screens before the caller reads them.
        idle();
    }

    private IMSInfo imsInfo(String mode) {
        // The intent type carries the screen mode: null opens the plain screen and "limited" the
        // limited one, which adds operator rows such as the DM and EVS lines.
        return open(IMSInfo.class, new Intent(app, IMSInfo.class).setType(mode)).get();
    }

    @Test
    public void imsInfoShowsRegistrationsAndVersions() {
        IMSInfo info = imsInfo(null);
        List<String> before = screen(info);
        assertTrue(before.contains("IMS Registration: false"));
        assertTrue(before.contains("(no profiles are registered)"));
        assertTrue(before.contains("IMS Version: Framework Version : 1"));
        assertTrue(before.contains("imsupdate.json is not exist"));

        // The same IMSInfo instance is read again without being restarted, so these rows can only
        // come from the screen reacting to the registration.
        register(1);
        List<String> after = screen(info);
        assertTrue(after.contains("IMS Registration: true"));
        assertTrue(after.contains("Voice: true"));
        assertTrue(after.contains("Video: false"));
        assertTrue(after.contains("SMS: true"));
        assertTrue(after.contains("VZW_VoLTE"));
        assertTrue(after.contains("Preferred IMPU: sip:+15551234567@ims.mnc480.mcc311.3gppnetwork.org"));
        assertTrue(after.contains("Domain: ims.mnc480.mcc311.3gppnetwork.org"));
        assertTrue(after.contains("Framework Version: 1"));
        // With the default properties no RCS Version row appears; the next test gets one once the
        // OMC properties and sales code "CHM" are set.
        assertTrue(after.stream().noneMatch(l -> l.startsWith("RCS Version")));
    }

    @Test
    public void imsInfoReadsImsUpdateAndOperatorRows() throws Exception {
        File omc = folder.newFolder("omc");
        // The JSON fills all four update sections (profile, global settings, MNO map and ePDG), so
        // every section header shows up on the screen.
        Files.write(new File(omc, "imsupdate.json").toPath(), ("{\"imsprofile_update\": {\"profile\": "
                + "[{\"name\": \"P1\"}]}, \"globalsettings_update\": {\"globalsetting\": [{\"mnoname\": \"G1\"}],"
                + " \"defaultsetting\": {}, \"nohitsetting\": {}}, \"mnomap_update\": {\"add_mnomap\": "
                + "[{\"mnoname\": \"M1\"}], \"remove_mnomap\": []}, \"epdgsettings\": [{\"mnoname\": \"E1\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        set("persist.sys.omc_support", "true");
        set("persist.sys.omc_path", omc.getPath());
        set("persist.omc.sales_code", "CHM");
        List<String> lines = screen(imsInfo(null));
        // Entries are printed as "name": compact JSON, and MNO map additions carry an "Added : "
        // prefix.
        assertTrue(lines.containsAll(Arrays.asList("ImsProfileUpdate", "\"P1\": {\"name\":\"P1\"}",
                "GlobalSettingsUpdate", "MnoMapUpdate", "Added : \"M1\": {\"mnoname\":\"M1\"}",
                "EpdgUpdate", "RCS Version: RCS Version : 6.0")));

        // The rewritten file has no defaultsetting and no profile section; a new IMSInfo is opened
        // so the new content is what gets read, and the missing defaultsetting shows as "N/A".
        Files.write(new File(omc, "imsupdate.json").toPath(), ("{\"globalsettings_update\": {"
                + "\"nohitsetting\": {\"enable_ims\": \"0\"}}, \"mnomap_update\": {\"add_mnomap\": "
                + "[{\"mnoname\": \"M2\"}]}}").getBytes(StandardCharsets.UTF_8));
        assertTrue(screen(imsInfo(null)).containsAll(Arrays.asList("defaultsetting: N/A",
                "nohitsetting: {\"enable_ims\":\"0\"}", "Added : \"M2\": {\"mnoname\":\"M2\"}")));

        set("persist.omc.sales_code", "USC");
        // With sales code "USC", only the limited mode adds the DM and EVS rows; the plain mode
        // opened on the next line shows no EVS row.
        List<String> usc = screen(imsInfo("limited"));
        assertTrue(usc.contains("DM EUTRAN Provisioned: 3"));
        assertTrue(usc.contains("EVS: Enabled"));
        assertTrue(screen(imsInfo(null)).stream().noneMatch(l -> l.startsWith("EVS")));
    }

    @Test
    public void isimInfoShowsSimRecordsAndChecks() {
        List<String> lines = screen(start(ISIMInfo.class));
        // The heading is "ISIM: <present> : " followed by a list of failed checks; with the
        // default SIM data that list is empty, which leaves a trailing space.
        assertEquals(Arrays.asList("ISIM: true : ",
                "IMPI: 311480123456789@ims.mnc480.mcc311.3gppnetwork.org",
                "Home domain: ims.mnc480.mcc311.3gppnetwork.org",
                "IMPU: [sip:+15551234567@ims.mnc480.mcc311.3gppnetwork.org, tel:+15551234567]",
                "P-CSCF: [pcscf1.vzims.com, pcscf2.vzims.com]"), lines);

        set("isim.impi", "");
        set("isim.impu", "tel:+15551234567");
        // An empty IMPI together with an IMPU list holding only a tel URI adds "Empty IMPI." and
        // "Check IMPU." to the heading.
        assertEquals("ISIM: true : Empty IMPI. Check IMPU. ", screen(start(ISIMInfo.class)).get(0));
        set("ril.hasisim", "0");
        // Once ril.hasisim is "0" the ISIM is reported absent, and the home domain also counts as
        // empty even though its property was not changed.
        assertEquals("ISIM: false : Empty IMPI. Empty Homedomain. Check IMPU. ",
                screen(start(ISIMInfo.class)).get(0));
    }

    @Test
    public void isimInfoSwitchesToSecondSlot() {
        set("persist.radio.multisim.config", "dsds");
        set("ril.hasisim", "1,1");
        set("isim.impi.1", "310260123456789@ims.mnc260.mcc310.3gppnetwork.org");
        set("isim.domain.1", "msg.pc.t-mobile.com");
        set("isim.impu.1", "sip:+15559876543@msg.pc.t-mobile.com");
        Device.insertSims(app);
        ISIMInfo info = start(ISIMInfo.class);
        // Menu item 1 moves the screen to the other slot.
        shadowOf(info).clickMenuItem(1);
        assertEquals(1, ImsSettingsUtility.getCurrentPhoneId());
        List<String> lines = screen(info);
        // Row order is heading, IMPI, Home domain, IMPU, P-CSCF, so indexes 1 and 3 are the IMPI
        // and the IMPU.
        assertEquals("IMPI: 310260123456789@ims.mnc260.mcc310.3gppnetwork.org", lines.get(1));
        assertEquals("IMPU: [sip:+15559876543@msg.pc.t-mobile.com]", lines.get(3));

        set("ril.hasisim", "0,1");
        // Clicking again moves back to slot 0, whose flag is now "0". Every record is then empty:
        // IMPI and Home domain show bare titles and the lists show "[]".
        shadowOf(info).clickMenuItem(1);
        assertEquals(Arrays.asList("ISIM: false : Empty IMPI. Empty Homedomain. Check IMPU. ", "IMPI",
                "Home domain", "IMPU: []", "P-CSCF: []"), screen(info));
    }

    @Test
    public void debugScreenFollowsRegistrations() {
        DebugScreen debug = start(DebugScreen.class);
        assertEquals(Collections.singletonList("(no profiles are registered)"), screen(debug));
        // Profiles are registered as 2 then 1, yet the screen lists profile 1 first. Each profile
        // takes five rows: name, IMPU, IMPI, SERVICES and P-CSCF.
        register(2, 1);
        assertEquals(Arrays.asList("VZW_VoLTE",
                "IMPU: [sip:+15551234567@ims.mnc480.mcc311.3gppnetwork.org, tel:+15551234567]",
                "IMPI: 311480123456789@ims.mnc480.mcc311.3gppnetwork.org",
                "SERVICES: [mmtel, smsip, ss]", "P-CSCF: pcscf1.vzims.com",
                "GCF_VoLTE"), screen(debug).subList(0, 6));
        // Deregistering profile 1 leaves only profile 2, whose five rows make up the whole screen.
        new ImsManager(app, null, 0).deregisterProfile(Collections.singletonList(1), false);
        idle();
        assertEquals("GCF_VoLTE", screen(debug).get(0));
        assertEquals(5, screen(debug).size());
    }

    @Test
    public void debugScreenSwitchesSlotAndListensToTheNewSlotOnly() {
        set("persist.radio.multisim.config", "dsds");
        Device.insertSims(app);
        DebugScreen debug = start(DebugScreen.class);
        // After the switch to slot 1, a registration made through register() must not appear, so
        // the screen no longer reports that registration.
        shadowOf(debug).clickMenuItem(1);
        idle();
        register(1);
        assertEquals(Collections.singletonList("(no profiles are registered)"), screen(debug));
    }

    /** The IMS service calls back on a binder thread; the screens redraw on the main thread. */
    @Test
    public void registrationCallbacksFromBinderThreadRedrawOnMainThread() throws Exception {
        DebugScreen debug = start(DebugScreen.class);
        IMSInfo info = imsInfo(null);
        ImsManager im = new ImsManager(app, null, 0);
        im.registerProfile(Collections.singletonList(1));
        // The first registration is taken so it can be handed straight to both screens' listeners.
        ImsRegistration reg = im.getRegistrationInfo()[0];
        // The listeners are called from a plain background thread to mimic a binder callback.
        Thread binder = new Thread(() -> {
            try {
                debug.mRegListener.onRegistered(reg);
                info.mRegListener.onRegistered(reg);
            } catch (RemoteException e) {
                // onRegistered declares RemoteException; it is wrapped so that a failure makes the
                // test fail.
                throw new AssertionError(e);
            }
        });
        binder.start();
        // join makes sure both callbacks have returned before anything is checked.
        binder.join();
        // Right after the callbacks return, neither screen has changed yet, which shows the redraw
        // is posted rather than done on the calling thread.
        assertFalse(screen(debug).contains("VZW_VoLTE"));
        assertFalse(screen(info).contains("VZW_VoLTE"));
        // Running the queued main-thread work applies the posted redraws.
        idle();
        assertTrue(screen(debug).contains("VZW_VoLTE"));
        assertTrue(screen(info).contains("VZW_VoLTE"));
    }

    private void smk(String name, String text) {
        ContentValues values = new ContentValues();
        values.put(name, text);
        // Writes one column, named by `name`, through the provider URI that ends in that same
        // name.
        app.getContentResolver().update(Uri.parse("content://com.sec.ims.settings/" + name), values, null, null);
    }

    @Test
    public void smkUpdatedInfoListsTheUpdate() {
        List<String> lines = screen(start(SmkUpdatedInfo.class));
        // Rows that start with a space are fields nested under the profile row before them.
        assertTrue(lines.containsAll(Arrays.asList("ImsProfiles : VZW_VoLTE", " sip_port: 5070",
                " transport: 2", "MnoMap Add", "\"VZW_TEST\": {\"mnoname\":\"VZW_TEST\",\"mccmnc\":\"311480\"}",
                "MnoMap Remove", "Nohit Setting", "enable_ims: \"0\"", "Default Setting",
                "GlobalSetting : \"VZW\"", "publish_timer: \"1200\"", "Default RCS Policy",
                "Default Up Policy", "Rcs Policy : \"VZW_UP\"", "chatbot: \"true\"")));

        // When simmobility is "true", the ImsProfiles section is left out.
        smk("simmobility", "true");
        assertTrue(screen(start(SmkUpdatedInfo.class)).stream().noneMatch(l -> l.startsWith("ImsProfiles")));
        smk("smkupdatedinfo", "not json");
        // Unparseable update text gives an empty screen rather than a crash.
        assertEquals(Collections.emptyList(), screen(start(SmkUpdatedInfo.class)));
    }
}
