/*
 * Base for every Robolectric test here: it prepares the device before each test and offers helpers
 * to open screens, act on preferences and dialogs, and read providers. Tests call open or start
 * first, then act through tap, change, press or back, and check results with pref, dialog, toast,
 * read or switchState. Each action helper idles the main looper afterwards, so dialogs, toasts and
 * started intents are visible to the next assertion.
 */
package com.samsung.advp.imssettings;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.samsung.advp.imssettings.host.Device;
import com.samsung.advp.imssettings.utils.ImsSettingsUtility;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The stand-in phone for each test, with the app's process-wide state as at a fresh start. */
@RunWith(RobolectricTestRunner.class)
public abstract class ImsTestBase {
    protected Application app;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
        // These static fields outlive a single test in the same process, so they are reset here to
        // keep GCF and slot state from an earlier test out.
        ReflectionHelpers.setStaticField(MainActivity.class, "mIsGcfMode", false);
        ReflectionHelpers.setStaticField(ImsSettingsUtility.class, "mPhoneCount", -1);
        ImsSettingsUtility.setCurrentPhoneId(0);
    }

    protected static void set(String property, String value) {
        SystemProperties.set(property, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent the app asked to start last, or null. */
    protected Intent nextStarted() {
        // Each call consumes one intent, so a second call returns the one started before it.
        return shadowOf(app).getNextStartedActivity();
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup drives the activity through create, start and resume; idling then runs work posted
        // during those steps, such as a warning dialog.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return open(cls, new Intent(app, cls)).get();
    }

    /**
     * Expects a PreferenceFragment in the content view; returns null for an absent key, which the
     * pruning checks rely on.
     */
    protected static Preference pref(Activity activity, String key) {
        PreferenceFragment f = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        return f.findPreference(key);
    }

    protected static AlertDialog dialog() {
        // Null when no dialog has been shown, as the ISIM warning test relies on.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog on screen. */
    protected static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A tap on a preference of the screen. */
    protected static void tap(Activity activity, String key) {
        PreferenceFragment f = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        f.findPreference(key).performClick(f.getPreferenceScreen());
        idle();
    }

    protected static void back(Activity activity) {
        // Calls onKeyDown directly with a down event only, so the activity's own back handling
        // runs without key dispatch.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    protected Cursor query(String uri) {
        return app.getContentResolver().query(Uri.parse(uri), null, null, null, null);
    }

    /** Column of the first row of a query, or null. */
    protected String read(String uri, String column) {
        try (Cursor c = query(uri)) {
            // Null when the query returns no cursor, no rows or lacks the column.
            return c != null && c.moveToFirst() && c.getColumnIndex(column) >= 0
                    ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /** The stored state of an IMS service switch of slot 0, "1" or "0". */
    protected String switchState(String service) {
        try (Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.sec.ims.settings/imsswitch"),
                new String[] {service}, null, null, null)) {
            // Assumes the provider returns a row; the first column is the one service asked for.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** What a user's change of a preference does: the listener decides, then the value is kept. */
    protected static boolean change(Preference p, Object value) {
        // Calls the listener directly and returns its verdict; a preference with no listener
        // throws a NullPointerException.
        return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }
}
