/*
 * A SwitchPreference whose constructors all lead to the three-argument one, so creating it from
 * code or from XML without a style uses the platform's switchPreferenceStyle attribute.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class SwitchPreferenceEx extends SwitchPreference {
    public SwitchPreferenceEx(Context context) {
		this(context, null);
	}

	public SwitchPreferenceEx(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.switchPreferenceStyle);
	}

	public SwitchPreferenceEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
