/*
 * The start: runs the app in Robolectric on the stand-in phone (Device) and prints what the user
 * sees. Without options it sends the dialer's secret code (-Dcode, default 467), opens the activity
 * the receiver starts and prints its screen. -Dactivity=<class> opens that screen directly, as the
 * activity manager would, with -Dtype=<mode> and -Dextras=key=value,... for its intent. Device
 * properties (ro.*, persist.*, gsm.*, ril.*, isim.*, CscFeature_*) may be given with -D too.
 *
 *   mvn -q test -Dtest=Start
 *   mvn -q test -Dtest=Start -Dactivity=com.samsung.advp.imssettings.ImsProfileList
 */
package com.samsung.advp.imssettings.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app);

        Intent intent;
        String activity = System.getProperty("activity");
        if (activity != null && !activity.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).setClassName(app, activity);
            String type = System.getProperty("type");
            if (type != null && !type.isEmpty()) {
                intent.setType(type);
            }
            String extras = System.getProperty("extras", "");
            for (String pair : extras.split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
        } else {
            String code = System.getProperty("code", "467");
            Device.sendSecretCode(app, code);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                System.out.println("Secret code " + code + " started no screen.");
                return;
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(print(screen));
    }

    /** The screen as text: title, then preferences (title: summary) or the views' texts. */
    public static String print(Activity screen) {
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(screen.getActionBar() != null && screen.getActionBar().getTitle() != null
                ? screen.getActionBar().getTitle() : screen.getTitle())
                .append(" (").append(screen.getClass().getSimpleName())
                .append(screen.isFinishing() ? ", closed" : "").append(")\n");
        android.app.Fragment fragment = screen.getFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof PreferenceFragment
                && ((PreferenceFragment) fragment).getPreferenceScreen() != null) {
            printGroup(((PreferenceFragment) fragment).getPreferenceScreen(), "", sb);
        } else if (screen.getWindow().getDecorView().findViewById(android.R.id.content) != null) {
            printViews(screen.getWindow().getDecorView().findViewById(android.R.id.content), sb);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog instanceof AlertDialog) {
            TextView message = dialog.findViewById(android.R.id.message);
            sb.append("[dialog] ").append(shadowOf((AlertDialog) dialog).getTitle()).append(" ")
                    .append(message != null ? message.getText() : "").append("\n");
        }
        return sb.toString();
    }

    private static void printGroup(PreferenceGroup group, String indent, StringBuilder sb) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            sb.append(indent).append(p.getTitle());
            if (p.getSummary() != null && p.getSummary().length() > 0) {
                sb.append(": ").append(p.getSummary());
            }
            if (p instanceof android.preference.TwoStatePreference) {
                sb.append(((android.preference.TwoStatePreference) p).isChecked() ? " [x]" : " [ ]");
            }
            sb.append("\n");
            if (p instanceof PreferenceGroup) {
                printGroup((PreferenceGroup) p, indent + "  ", sb);
            }
        }
    }

    private static void printViews(View view, StringBuilder sb) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
