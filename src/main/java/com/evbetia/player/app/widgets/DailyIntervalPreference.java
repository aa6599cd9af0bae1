/*
 * Edits a daily time window with an on/off switch, persisted as the string DailyInterval produces,
 * or removed from storage when switched off. onSetInitialValue parses the stored or default string
 * into interval and sets intervalEnabled. The dialog view, built in code, holds a checkbox and two
 * TimePickers; onBindDialogView copies interval and the switch state into them. onDialogClosed
 * reads them back, asks the change listener, and then persists or removes the key. getValueLabel
 * turns the state into summary text.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evbetia.player.util.DailyInterval;

import org.apache.commons.lang3.StringUtils;

public class DailyIntervalPreference extends DialogPreferenceEx implements ILabeledPreference {
    
	/**
	 * The checkbox and pickers are created in onCreateDialogView; enableControls and
	 * onBindDialogView need them to exist.
	 */
	private CheckBox enableCheckbox;
	private TimePicker startPicker = null;
	private TimePicker endPicker = null;
    
    /**
     * Read into the pickers on each open; onDialogClosed updates it from the pickers before the
     * change listener is asked.
     */
    DailyInterval interval = new DailyInterval();
	/**
	 * False when the loaded string is blank or DailyInterval yields no string value for it.
	 */
	boolean intervalEnabled = false;
	
	public DailyIntervalPreference(Context ctxt, AttributeSet attrs) {
	    super(ctxt, attrs);
	    setPositiveButtonText("Set");
	    setNegativeButtonText("Cancel");
	}
    @Override
    public View onCreateDialogView() {
    	LinearLayout container = new LinearLayout(getContext());
    	container.setOrientation(LinearLayout.VERTICAL);
    	container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    	
    	enableCheckbox = new CheckBox(getContext());
    	enableCheckbox.setText("Enable");
    	container.addView(enableCheckbox);
    	
    	LinearLayout controlContainer = new LinearLayout(getContext());
    	// LinearLayout's default horizontal orientation places the From label, start picker, To
    	// label and end picker in one row.
    	controlContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    	container.addView(controlContainer);

    	enableCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Keeps the pickers in step with the checkbox; onDialogClosed reads the checkbox
				// and updates intervalEnabled only when the value is accepted.
				enableControls(buttonView.isChecked());
			}
		});
    	
    	TextView label = new TextView(getContext());
    	label.setText("From");
    	controlContainer.addView(label);
    	startPicker = new TimePicker(getContext());
    	controlContainer.addView(startPicker);

    	label = new TextView(getContext());
    	label.setText("To");
    	controlContainer.addView(label);
    	endPicker = new TimePicker(getContext());
    	controlContainer.addView(endPicker);

    	return container;
    }
    
    private void enableControls(boolean enable) {
    	startPicker.setEnabled(enable);
    	endPicker.setEnabled(enable);
    }
    
    @Override
    public void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // set the start and end times of the interval in the time pickers

        startPicker.setCurrentHour(interval.getStartHour());
        startPicker.setCurrentMinute(interval.getStartMinute());

        endPicker.setCurrentHour(interval.getEndHour());
        endPicker.setCurrentMinute(interval.getEndMinute());

        enableCheckbox.setChecked(intervalEnabled);
        // setChecked fires the listener only when the state changes, so the pickers are updated
        // directly as well.
        enableControls(intervalEnabled);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // When the user selects "Set", persist the value.
        if (positiveResult) {
            
            // Null stands for "off" and leads to the key being removed rather than written.
            String value = null;
            boolean enabled = enableCheckbox.isChecked();
            if(enabled) {
                interval.init(
                        startPicker.getCurrentHour(), startPicker.getCurrentMinute(),
                        endPicker.getCurrentHour(), endPicker.getCurrentMinute());
                value = interval.getStringValue();
            }

            // The listener sees the interval string, or null when disabled; only an accepted
            // change updates intervalEnabled and storage.
            if (callChangeListener(value)) {
                intervalEnabled = enabled;
                if(value!=null) {
                    persistString(value);
                }
                else {
                    // With the key removed, a later restore finds no persisted string.
                    SharedPreferences.Editor editor = getEditor();
                    editor.remove(getKey());
                    editor.apply();
                }
            }
        }
    }
    
    @Override
	public Object onGetDefaultValue(TypedArray ta, int index) {
	    return ta.getString(index);
	}
	
	@Override
	public void onSetInitialValue(boolean restorePersistedValue,
	                                    Object defaultValue) {
	    String value = null;
	    if(restorePersistedValue) {
	        // When restoring, the persisted string wins over the XML default, and null is used if
	        // neither exists.
	        if(defaultValue==null) {
	            value = this.getPersistedString(null);
	        } else {
	            value = this.getPersistedString(defaultValue.toString());
	        }
	    } else {
	        // Without restore, the default is parsed but not persisted.
	        value = defaultValue!=null ? defaultValue.toString() : null;
	    }
	    this.interval.init(value);
	    
	    // For example, null or "  " leaves the preference off even though interval.init was called
	    // with it.
	    this.intervalEnabled = !StringUtils.isBlank(value) && interval.getStringValue()!=null;
	}
	
	@Override
	public String getValueLabel() {
        // "off" covers both the disabled state and an interval with no value.
        if(intervalEnabled && interval.hasValue()) {
            return interval.getStringValue();
        } else {
            return "off";
        }
	}

	
}
