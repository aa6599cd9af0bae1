/*
 * A preference that shows a multi-choice dialog over entries, keeps the chosen entryValues as a
 * string set, and persists that set. The checked array mirrors entryValues by index. It is rebuilt
 * from values whenever the dialog is built, changed by taps and by setItemChecked, and read back
 * when the dialog closes with a positive result. setValues stores and persists the set and mirrors
 * it into an open dialog's list. The close listener hears every close, whether confirmed or
 * cancelled.
 */
package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Multi-select list preference whose selection subclasses can change while the dialog is open
 * (setItemChecked, uncheckAll, setValues). The chosen entry values are stored as a string set.
 */
public class MultiSelectListPreferenceCustom extends DialogPreference implements IDialogClosablePreference {

    /**
     * Starts as empty arrays, so the loops in this class do nothing before setEntries and
     * setEntryValues are called.
     */
    private CharSequence[] entries = new CharSequence[0];
    private CharSequence[] entryValues = new CharSequence[0];
    /**
     * Insertion-ordered, so a confirmed dialog stores its choices in entryValues order.
     */
    private final Set<String> values = new LinkedHashSet<>();
    /**
     * Parallel to entryValues and resized only in setEntryValues, so entries must have the same
     * length for the dialog to show the right boxes.
     */
    private boolean[] checked = new boolean[0];
    private Preference.OnPreferenceClickListener onDialogCloseListener;

    public MultiSelectListPreferenceCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectListPreferenceCustom(Context context) {
        super(context, null);
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
        // Any checks already made are dropped here; they are rebuilt from values the next time the
        // dialog is built.
        this.checked = new boolean[entryValues.length];
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public int getEntryCount() {
        return entryValues.length;
    }

    public Set<String> getValues() {
        // Read-only view of the live set, so it reflects later calls to setValues.
        return Collections.unmodifiableSet(values);
    }

    /**
     * Stores the given values and shows them in an open dialog.
     */
    public void setValues(Set<String> newValues) {
        values.clear();
        values.addAll(newValues);
        // Persists a copy of the set, so later changes to values do not touch the stored object.
        persistStringSet(new HashSet<>(values));
        for (int i = 0; i < entryValues.length; i++) {
            // Values are matched by string; a stored value that is not among entryValues stays
            // stored but has no box to check.
            setItemChecked(i, values.contains(entryValues[i].toString()));
        }
        // Tells the preference screen to redraw, for example to update the summary.
        notifyChanged();
    }

    public void setItemChecked(int index, boolean isChecked) {
        // The index must lie within entryValues, or this throws ArrayIndexOutOfBoundsException.
        checked[index] = isChecked;
        ListView list = getDialogList();
        if (list != null) {
            list.setItemChecked(index, isChecked);
        }
    }

    public void uncheckAll() {
        for (int i = 0; i < checked.length; i++) {
            setItemChecked(i, false);
        }
    }

    private ListView getDialogList() {
        Dialog dialog = getDialog();
        // Null when no dialog is open, which makes the callers update only the checked array.
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
    }

    @Override
    public void setOnDialogCloseListener(Preference.OnPreferenceClickListener listener) {
        this.onDialogCloseListener = listener;
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        for (int i = 0; i < entryValues.length; i++) {
            // Rebuilt from the stored values on each open, so checks left by a cancelled dialog do
            // not carry over.
            checked[i] = values.contains(entryValues[i].toString());
        }
        // Taps write straight into checked, which onDialogClosed reads back.
        builder.setMultiChoiceItems(entries, checked, (dialog, which, isChecked) -> checked[which] = isChecked);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            Set<String> newValues = new LinkedHashSet<>();
            for (int i = 0; i < entryValues.length; i++) {
                if (checked[i]) {
                    newValues.add(entryValues[i].toString());
                }
            }
            // The change listener can veto the new set, and then the stored values stay as they
            // were.
            if (callChangeListener(newValues)) {
                setValues(newValues);
            }
        }
        // Runs for confirmed and cancelled closes alike, after any new values have been stored.
        if (onDialogCloseListener != null) {
            onDialogCloseListener.onPreferenceClick(this);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the default as a string array; a missing array gives an empty set.
        CharSequence[] defaults = a.getTextArray(index);
        Set<String> result = new HashSet<>();
        if (defaults != null) {
            for (CharSequence value : defaults) {
                result.add(value.toString());
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Restores the persisted set, falling back to a copy of the current values. Otherwise it
        // takes the default when that is a Set, and an empty set when it is not.
        Set<String> initial = restorePersistedValue ? new HashSet<>(getPersistedStringSet(new HashSet<>(values)))
                : (defaultValue instanceof Set ? (Set<String>) defaultValue : new HashSet<>());
        values.clear();
        values.addAll(initial);
    }
}
