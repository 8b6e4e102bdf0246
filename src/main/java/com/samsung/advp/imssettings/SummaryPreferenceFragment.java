/*
 * Base fragment that mirrors preference values into their summaries. updateSummary walks a group
 * recursively, registers itself as change listener on each child, and copies the current text or
 * the matching list entry label into the summary. onPreferenceChange then keeps both the summary
 * and the stored value in step with each edit. Two helpers resolve keys from string resources and
 * append read-only title and summary entries.
 */
package com.samsung.advp.imssettings;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.samsung.advp.imssettings.utils.ImsSettingsUtility;

/**
 * A fragment to keep summary of it's Preferences fresh.
 */
public class SummaryPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Sets summary of the passed preference and all it's children to be equal
     * to the preference value.
     */
    public void updateSummary(PreferenceGroup preference) {
        // count is read once before the loop, so preferences added during the walk are not
        // visited.
        for (int i = 0, count = preference.getPreferenceCount(); i < count; i++) {
            Preference p = preference.getPreference(i);
            // Every child, groups included, gets this fragment as listener before its type is
            // checked.
            p.setOnPreferenceChangeListener(this);

            if (p instanceof PreferenceGroup) {
                updateSummary((PreferenceGroup) p);
            }
            else if (p instanceof EditTextPreference) {
                EditTextPreference ep = (EditTextPreference) p;
                ep.setSummary(ep.getText());
            }
            else if (p instanceof ListPreference) {
                ListPreference lp = (ListPreference) p;
                // findIndexOfValue returns -1 when the current value is not among the entry
                // values, and the summary is then left as it was.
                int index = lp.findIndexOfValue(lp.getValue());
                if (index >= 0) {
                    lp.setSummary(lp.getEntries()[index]);
                }
            }
        }
    }

    public Preference findPreference(int key) {
        return findPreference(getResources().getString(key));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Summary
        if (newValue instanceof String) {
            // For a list, the summary shows the entry label that matches the new value rather than
            // the raw value.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference)preference;
                int index = listPreference.findIndexOfValue((String)newValue);
                listPreference.setSummary(listPreference.getEntries()[index]);
            } else {
                preference.setSummary((String) newValue);
            }
        }

        // Set Preference that changes the value when user changed between ON/OFF
        if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText((String)newValue);
        } else if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String)newValue);
        } else if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked((Boolean) newValue);
        }
        // Returning true lets the framework accept and persist the new value.
        return true;
    }

    public void addPreferenceOnScreen(PreferenceScreen root, String key, Object value) {
        Preference preference = new Preference(getActivity());
        preference.setTitle(key);
        // Values that ImsSettingsUtility reports as null or empty show as "N/A"; others use their
        // toString text.
        preference.setSummary(ImsSettingsUtility.isNullOrEmpty(value) ?
                "N/A" : value.toString());
        root.addPreference(preference);
    }
}
