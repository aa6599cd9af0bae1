/*
 * Edits a list of custom key/value pairs kept as JSON under "customExtraInfo" in the app's
 * property store. onCreate builds the views, listeners and adapter, opens the store, and then
 * parses the stored JSON into extraValuesList. That list is the only in-memory copy, and adds and
 * deletes change it directly. After every change, updateElements hands the list to the adapter and
 * rewrites the whole JSON, so the stored value follows each edit.
 */
package com.evbetia.player.app.presentation.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.evbetia.android.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.presentation.adapter.SettingsExtraValueAdapter;
import com.evbetia.player.app.presentation.listener.ISettingsExtraClickListener;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModel;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModelList;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.util.Strings;

import org.apache.commons.lang3.StringUtils;

public class SettingsExtraValueActivity extends Activity {

    private EditText keyEditText;
    private EditText valueEditText;
    private Button addButton;
    private RecyclerView recyclerView;

    private SettingsExtraValueAdapter extraValueAdapter;
    private Gson gson;
    private AndroidPropertyStore propertyStore;
    private ExtraValuePlayerInfoModelList extraValuesList;

    public static Intent newIntent(final Context context) {
        return new Intent(context, SettingsExtraValueActivity.class);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_extra);
        initViews();
        initListeners();
        // Order matters. setAdapterData calls updateElements, which needs both the adapter and the
        // propertyStore and gson set by initProperty, so these two must run before it.
        initAdapter();
        initProperty();
        setAdapterData();
    }

    private void initViews() {
        keyEditText = findViewById(R.id.key_edit_text);
        valueEditText = findViewById(R.id.value_edit_text);
        addButton = findViewById(R.id.add_button);
        recyclerView = findViewById(R.id.container);
    }

    private void initListeners() {
        keyEditText.addTextChangedListener(getTextChangedListener());
        valueEditText.addTextChangedListener(getTextChangedListener());
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Key and value are trimmed before they are stored. Keys are not checked for
                // duplicates, so adding the same key twice keeps two entries.
                extraValuesList.getList().add(new ExtraValuePlayerInfoModel(keyEditText.getText().toString().trim(), valueEditText.getText().toString().trim()));
                updateElements();
                // Clearing both fields fires the text watchers, which disable the add button again
                // until both fields are filled.
                keyEditText.setText(null);
                valueEditText.setText(null);
            }
        });
    }

    private void initAdapter() {
        extraValueAdapter = new SettingsExtraValueAdapter(getSettingsExtraClickListener());
        // With reverseLayout true, position 0 sits at the bottom, so newly appended entries appear
        // at the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, true));
        recyclerView.setAdapter(extraValueAdapter);
    }

    private void initProperty() {
        gson = Strings.GSON;
        // Opens the same preferences file the app context names, so the stored JSON is shared with
        // the rest of the app under that key.
        final String PREFERENCES_NAME = AndroidAppContext.getSharedPreferencesName(this);
        propertyStore = new AndroidPropertyStore(this, PREFERENCES_NAME);
    }

    private void setAdapterData() {
        final String extraAsJsonString = propertyStore.getString("customExtraInfo");
        // Gson returns null for a null or empty string, which covers the case where nothing has
        // been stored yet.
        extraValuesList = gson.fromJson(extraAsJsonString, ExtraValuePlayerInfoModelList.class);

        if (extraValuesList == null) {
            extraValuesList = new ExtraValuePlayerInfoModelList();
        }

        updateElements();
    }

    private void updateElements() {
        extraValueAdapter.setData(extraValuesList.getList());
        // Rewrites the full list each time rather than a delta. For example, deleting the only
        // entry stores the JSON of an empty list object.
        propertyStore.putString("customExtraInfo", gson.toJson(extraValuesList));
    }

    private void deleteElement(final int position) {
        // The position comes from the adapter, whose data is this same list, so the index points
        // at the tapped row.
        extraValuesList.getList().remove(position);
        updateElements();
    }

    private ISettingsExtraClickListener getSettingsExtraClickListener() {
        return new ISettingsExtraClickListener() {
            @Override
            public void onClick(final int position) {
                deleteElement(position);
            }
        };
    }

    private TextWatcher getTextChangedListener() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String key = keyEditText.getText().toString().trim();
                final String value = valueEditText.getText().toString().trim();

                // Both trimmed fields must be non-empty. A key of "  " with any value keeps the
                // button disabled.
                addButton.setEnabled(!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value));
            }
        };
    }
}
