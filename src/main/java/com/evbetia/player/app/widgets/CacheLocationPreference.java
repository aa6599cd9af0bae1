/*
 * Stores a cache location as a single string: the marker "_external_", the marker "_internal_", or
 * a custom folder path typed in or picked with a file browser. onSetInitialValue loads that string
 * into value, or writes the default. onBindDialogView finds the layout's widgets, checks the radio
 * button that matches value and wires the listeners. onDialogClosed turns the checked button back
 * into a string, lets any change listener veto it and persists it. The widget fields are assigned
 * only in onBindDialogView, which the dialog runs before it can close.
 */
package com.evbetia.player.app.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.evbetia.player.R;
import com.evbetia.player.util.function.Function;

import java.io.File;

public class CacheLocationPreference extends DialogPreference {

    /**
     * Marker for the external location, also used whenever nothing has been persisted yet.
     */
    private final String DEFAULT_VALUE = "_external_";
    /**
     * Last accepted value; onDialogClosed compares the new selection against it so unchanged
     * values are not written again.
     */
    private String value = DEFAULT_VALUE;

    RadioGroup cacheLocationRadioGroup;
    RadioButton externalRadioButton;
    RadioButton internalRadioButton;
    RadioButton customRadioButton;
    RadioButton customSDRadioButton;
    LinearLayout customPathLinearLayout;
    EditText customPathEditText;
    Button browseButton;

    public CacheLocationPreference(
            Context context,
            AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CacheLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void onBindDialogView(final View view) {

        // Holds one entry per storage volume that has an app-specific files folder; a second entry
        // (index 1) controls the SD option and its browse start folder below.
        File[] dirs = ContextCompat.getExternalFilesDirs(getContext(), null);

        cacheLocationRadioGroup = view.findViewById(R.id.cacheLocationRadioGroup);
        externalRadioButton = view.findViewById(R.id.externalRadioButton);
        internalRadioButton = view.findViewById(R.id.internalRadioButton);
        customRadioButton = view.findViewById(R.id.customRadioButton);
        customSDRadioButton = view.findViewById(R.id.customSDRadioButton);
        customPathLinearLayout = view.findViewById(R.id.customPathLinearLayout);
        customPathEditText = view.findViewById(R.id.customPathEditText);
        browseButton = view.findViewById(R.id.browseButton);

        // Any value other than the two markers counts as a custom path, including one saved under
        // the SD option, because only the path text is stored.
        if ("_external_".equals(value)) {
            externalRadioButton.setChecked(true);
        } else if ("_internal_".equals(value)){
            internalRadioButton.setChecked(true);
        } else {
            customRadioButton.setChecked(true);
            customPathEditText.setText(value);
        }

        // The SD option is made visible only here, so it can be chosen only when dirs has an index
        // 1.
        if (dirs.length > 1) {
            customSDRadioButton.setVisibility(View.VISIBLE);
        }

        // INVISIBLE rather than GONE keeps the path row's space reserved, so the dialog does not
        // resize when the selection changes.
        customPathLinearLayout.setVisibility(customRadioButton.isChecked() ? View.VISIBLE : View.INVISIBLE);
        customPathLinearLayout.setEnabled(customRadioButton.isChecked());

        cacheLocationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Both custom options use the same path row.
                customPathLinearLayout.setVisibility(customRadioButton.isChecked() || customSDRadioButton.isChecked() ? View.VISIBLE : View.INVISIBLE);
                customPathLinearLayout.setEnabled(customRadioButton.isChecked() || customSDRadioButton.isChecked());
            }
        });

        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only fills the text field; the path is persisted when the dialog is confirmed.
                Function<File, Void> callback = new Function<File, Void>() {
                    @Override
                    public Void apply(File file) {
                        customPathEditText.setText(file.getAbsolutePath());
                        return null;
                    }
                };

                // Browsing starts in the primary app-specific external folder, or in the second
                // volume's folder when the SD option is checked.
                File filesDir = getContext().getExternalFilesDir(null);
                if (customSDRadioButton.isChecked()) {
                    filesDir = dirs[1];
                }

                OpenFileDialog dialog = new OpenFileDialog(getContext(), true, filesDir, callback);
                // The cast requires the preference's context to be an Activity; any other context
                // throws ClassCastException.
                dialog.show(((Activity)getContext()).getFragmentManager(), "");
            }
        });

        super.onBindDialogView(view);
    }

    private void init() {
        // This layout provides every view ID that onBindDialogView looks up.
        setDialogLayoutResource(R.layout.cache_location_pref);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted string is read, falling back to DEFAULT_VALUE; otherwise
        // DEFAULT_VALUE is written so the key exists. defaultValue is not consulted in either
        // branch.
        if (restoreValue) {
            value = getPersistedString(DEFAULT_VALUE);
        }
        else {
            value = DEFAULT_VALUE;
            persistString(value);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Return if change was cancelled
        if (!positiveResult)
            return;

        // Both custom options fall to the else branch and store the text field as it is, including
        // an empty string.
        String newValue = null;
        if (externalRadioButton.isChecked()) {
            newValue = "_external_";
        } else if (internalRadioButton.isChecked()) {
            newValue = "_internal_";
        } else {
            newValue = customPathEditText.getText().toString();
        }

        // An unchanged selection triggers neither the listener nor a write.
        if (newValue.equals(value)) {
            return;
        }

        // A listener that returns false leaves both value and storage untouched.
        if (getOnPreferenceChangeListener() != null) {
            if (!getOnPreferenceChangeListener().onPreferenceChange(this, newValue)) {
                return;
            }
        }

        value = newValue;

        persistString(value);

    }

}
