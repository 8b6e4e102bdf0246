package com.samsung.advp.imssettings;

import android.content.Intent;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.samsung.advp.imssettings.host.Device;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class HomeTest extends ImsTestBase {
    @Test
    public void secretCode467OpensFullHome() throws Exception {
        Device.sendSecretCode(app, "467");
        Intent intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("all", intent.getType());

        MainActivity home = open(MainActivity.class, intent).get();
        PreferenceScreen root = (PreferenceScreen) pref(home, "volte_settings_main");
        assertNotNull(pref(home, "gcf_mode"));
        assertNotNull(pref(home, "rcs_home_pref"));
        // Each entry opens its screen in the same mode.
        PreferenceGroup settings = (PreferenceGroup) root.getPreference(0);
        assertEquals(10, settings.getPreferenceCount());
        settings.getPreference(0).performClick(root);
        Intent list = nextStarted();
        assertEquals(ImsProfileList.class.getName(), list.getComponent().getClassName());
        assertNull(list.getType());
        // VZW keeps self provisioning and loses the entitlement categories.
        assertNotNull(pref(home, "self_provisioning"));
        assertNull(pref(home, "entitlement_config"));
    }
}
