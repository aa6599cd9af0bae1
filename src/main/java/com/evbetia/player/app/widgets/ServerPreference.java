/*
 * A dialog preference that picks the server environment profile and stores it as a string value.
 * The in-memory EnvProfileConf model is built in onSetInitialValue, from the stored string or from
 * the default. When the dialog opens, the radio button for the model's profile is checked. When it
 * closes with OK, a new model is built from the checked button and stored only if its value
 * changed and the change listener accepts it. Outside debug mode, only the three production
 * choices stay visible.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;

import org.apache.commons.lang3.StringUtils;

public class ServerPreference extends DialogPreference {

	public ServerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ServerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// views
	private RadioButton prodEndpoint;
	private RadioButton prodEuEndpoint;
	private RadioButton prodJpEndpoint;
	private RadioButton testEndpoint;
	private RadioButton debugEndpoint;
	private RadioButton devJpEndpoint;
	private RadioButton customEndpoint;
	private EditText contentServerPath;
	private EditText reportsServerPath;
	private LinearLayout contentServerRow;
	private LinearLayout reportsServerRow;

	private RadioGroup serverEndpointGroup;

	/**
	 * Starts as PROD until onSetInitialValue replaces it.
	 */
	private EnvProfileConf model = new EnvProfileConf(EnvProfileConf.EnvProfile.PROD);

	public EnvProfileConf getModel() {
		return model;
	}

	@Override
	public void onBindDialogView(View view) {
		serverEndpointGroup = (RadioGroup) view.findViewById(R.id.serverEndpointGroup);
		prodEndpoint = (RadioButton) view.findViewById(R.id.productionEndpoint);
		prodEuEndpoint = (RadioButton) view.findViewById(R.id.productionEuEndpoint);
		prodJpEndpoint = (RadioButton) view.findViewById(R.id.productionJpEndpoint);
		testEndpoint = (RadioButton) view.findViewById(R.id.testEndpoint);
		devJpEndpoint = (RadioButton) view.findViewById(R.id.devJpEndpoint);
		debugEndpoint = (RadioButton) view.findViewById(R.id.debugEndpoint);
		customEndpoint = (RadioButton) view.findViewById(R.id.customEndpoint);
		contentServerPath = (EditText) view.findViewById(R.id.contentServerPath);
		reportsServerPath = (EditText) view.findViewById(R.id.reportsServerPath);
		contentServerRow = (LinearLayout) view.findViewById(R.id.contentServerRow);
		reportsServerRow = (LinearLayout) view.findViewById(R.id.reportsServerRow);
		// The custom URL rows are shown only while the custom button is checked. The listener is
		// registered before the buttons are set below, so that initial check also sets the rows'
		// visibility.
		serverEndpointGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				contentServerRow.setVisibility(customEndpoint.isChecked() ? View.VISIBLE : View.GONE);
				reportsServerRow.setVisibility(customEndpoint.isChecked() ? View.VISIBLE : View.GONE);
			}
		});

		switch (model.envProfile) {
			case PROD: prodEndpoint.setChecked(true); break;
			case PROD_EU: prodEuEndpoint.setChecked(true); break;
			case PROD_JP: prodJpEndpoint.setChecked(true); break;
			case DEV_JP: devJpEndpoint.setChecked(true); break;
			case TEST: testEndpoint.setChecked(true); break;
			case DEV: debugEndpoint.setChecked(true); break;
			// Only the custom profile carries URLs, so the text fields are filled only in this
			// case.
			case CUSTOM:
				customEndpoint.setChecked(true);
				contentServerPath.setText(model.customContentUrl);
				reportsServerPath.setText(model.customReportsUrl);
				break;
		}

		// The debug flag comes from the shared store and is checked each time the dialog binds.
		if (!AppContext.getInstance().getSharedStore().isDebug()) {
			devJpEndpoint.setVisibility(View.GONE);
			testEndpoint.setVisibility(View.GONE);
			debugEndpoint.setVisibility(View.GONE);
			customEndpoint.setVisibility(View.GONE);
		}

		super.onBindDialogView(view);
	}

	private void init() {
		setDialogLayoutResource(R.layout.server_pref);
	}

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is taken as a string, which is a profile id.
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The stored string is used, with PROD's id as the fallback. Otherwise the default is
        // used, with a non-string or blank value replaced by PROD's id, and the result is stored
        // at once.
        if (restoreValue) {
			model = EnvProfileConf.createFromPreference(getPersistedString(EnvProfileConf.EnvProfile.PROD.profileId));
        } else {
	        String defValString = EnvProfileConf.EnvProfile.PROD.profileId;
	        if (defaultValue instanceof String) {
		        defValString = (String) defaultValue;
	        }
	        if (StringUtils.isBlank(defValString)) {
		        defValString = EnvProfileConf.EnvProfile.PROD.profileId;
	        }
	        model = EnvProfileConf.createFromPreference(defValString);
			persistString(model.preferenceValue);
        }
    }

	@Override
	public void onDialogClosed(boolean positiveResult) {
		// Cancel keeps both the model and the stored value unchanged.
		if (!positiveResult) return;
		String prevValue = model.preferenceValue;

		if (prodEndpoint.isChecked()) {
			model = EnvProfileConf.createProd();
		} else if (prodEuEndpoint.isChecked()) {
			model = EnvProfileConf.createProdEu();
		} else if (prodJpEndpoint.isChecked()) {
			model = EnvProfileConf.createProdJp();
		} else if (testEndpoint.isChecked()) {
			model = EnvProfileConf.createTest();
		} else if (debugEndpoint.isChecked()) {
			model = EnvProfileConf.createDev();
		} else if (devJpEndpoint.isChecked()) {
			model = EnvProfileConf.createDevJp();
		} else {
			model = EnvProfileConf.createCustomDev(
					contentServerPath.getText().toString(),
					reportsServerPath.getText().toString()
			);
		}

		String newValue = model.preferenceValue;
		// An unchanged value is neither stored nor passed to the listener.
		if (newValue.equals(prevValue)) return;
		// A listener that returns false blocks storing; with no listener set, the value is always
		// stored.
		if (getOnPreferenceChangeListener() == null || getOnPreferenceChangeListener().onPreferenceChange(this, newValue)) {
			persistString(newValue);
		}
	}
}
