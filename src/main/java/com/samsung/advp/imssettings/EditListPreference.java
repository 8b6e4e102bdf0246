/*
 * A ListPreference whose last row holds a value the user types. Each constructor that gets entries
 * from its attributes appends an "Input:<text>" row, whose value is the text saved in
 * SharedPreferences under the preference key. When the dialog opens, a current value not found
 * among the entry values is taken as custom and saved into that last row. Picking a regular row
 * commits at once. Picking the last row opens a text dialog, and its OK button saves and commits
 * the typed text.
 */
package com.samsung.advp.imssettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditListPreference extends ListPreference {
    /**
     * The row picked in the list dialog. -1 means none, which onDialogClosed treats as nothing to
     * commit.
     */
    public int mClickedDialogEntryIndex = -1;
    /**
     * Suffix added to the key. For key "mode", the custom text is stored as "mode_custom_item" in
     * a preferences file also named "mode".
     */
    private static String ITEM_CUSTOM_KEY = "_custom_item";

    public EditListPreference(Context context) {
        super(context);
        reInitWithCustomItem();
    }

    public EditListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        reInitWithCustomItem();
    }

    public EditListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        reInitWithCustomItem();
    }

    public EditListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        reInitWithCustomItem();
    }
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getEntries() == null || getEntryValues() == null) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }
        // Index of the appended custom row. With entry values ["a","b","x"] it is 2.
        final int customIndex = getEntryValues().length - 1;

        //Initialize index
        if (getValue() != null) {
            // A value "z" that is not found is treated as custom: the index becomes 2, and the
            // last row becomes "Input:z" with value "z". A null value keeps the index from the
            // last dialog, which is -1 at first.
            mClickedDialogEntryIndex = findIndexOfValue(getValue());
            if(mClickedDialogEntryIndex == -1) {
                mClickedDialogEntryIndex = customIndex;
                storeCustomItem(getValue());
            }
        }

        builder.setSingleChoiceItems(getEntries(), mClickedDialogEntryIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mClickedDialogEntryIndex = which;
                // Choosing the last row opens a text dialog. Pressing OK there stores the typed
                // text as the custom item and commits it; cancelling it leaves the value as it was.
                if (customIndex == which) {
                    final EditText editText = new EditText(getContext());
                    editText.setText(getCustomItem());
                    new AlertDialog.Builder(getContext())
                            .setTitle(getTitle())
                            .setView(editText)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String customItem = editText.getText().toString();
                                    storeCustomItem(customItem);
                                    onDialogClosed(true);
                                }
                            })
                            .setNeutralButton(android.R.string.cancel, null)
                            .create()
                            .show();
                } else {
                    // Selecting any other row commits immediately, as if the positive button had
                    // been pressed. This is why the positive button is removed below. The value
                    // is set in onDialogClosed, once the change listener accepts it.
                    EditListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                // Closes the list dialog in both branches. The text dialog is a separate dialog
                // and stays open.
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Commits only on a positive close with a picked row. The value comes from the entry
        // values, so the custom row yields the stored custom text.
        if (positiveResult && (mClickedDialogEntryIndex >= 0) && (getEntryValues() != null)) {
            String value = getEntryValues()[mClickedDialogEntryIndex].toString();
            // The change listener can veto the change, and then the current value is kept.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    private void storeCustomItem(String item) {
        // A null item is stored as "", so both getCustomItem and the "Input:" label always get a
        // string.
        if (item == null) {
            item = "";
        }

        SharedPreferences pref = getContext().getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(getKey() + ITEM_CUSTOM_KEY, item);
        // commit writes synchronously, so getCustomItem sees the text the next time the dialog
        // opens.
        editor.commit();
        if(getEntries() != null && getEntryValues() != null) {
            // Rewrites only the last row, which reInitWithCustomItem reserved for the custom item.
            getEntries()[getEntries().length - 1] = "Input:" + item;
            getEntryValues()[getEntryValues().length - 1] = item;
        }
    }
    private String getCustomItem() {
        SharedPreferences pref = getContext().getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        return pref.getString(getKey()+ITEM_CUSTOM_KEY, "");
    }

    /**
     * Adds one row to both arrays. Entries ["A","B"] and values ["a","b"] with stored "x" become
     * ["A","B","Input:x"] and ["a","b","x"]. With no entries, as after the Context-only
     * constructor, nothing is added.
     */
    private void reInitWithCustomItem() {
        if(getEntries() != null && getEntryValues() != null) {
            int entrySize = getEntries().length;
            int entryValuesSize = getEntryValues().length;

            CharSequence[] newEntries = new CharSequence[entrySize + 1];
            CharSequence[] newEntryValues = new CharSequence[entryValuesSize + 1];

            System.arraycopy(getEntries(), 0, newEntries, 0, entrySize);
            System.arraycopy(getEntryValues(), 0, newEntryValues, 0, entryValuesSize);

            newEntries[entrySize] = "Input:" + getCustomItem();
            newEntryValues[entryValuesSize] = getCustomItem();

            setEntries(newEntries);
            setEntryValues(newEntryValues);
        }
    }

    // Returns -1 for a null value or when no entry values are set
    @Override
    public int findIndexOfValue(String value) {
        if (value != null && getEntryValues() != null) {
            // The first match wins, so if the custom text equals a regular value, the regular
            // row's index is returned.
            for (int i = 0; i < getEntryValues().length; i++) {
                if(getEntryValues()[i].equals(value)) return i;
            }
        }
        return -1;
    }
}
