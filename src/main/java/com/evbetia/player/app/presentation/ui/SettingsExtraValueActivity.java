/*
 * Lets the user keep a list of extra key/value pairs that is stored as JSON under
 * "customExtraInfo" in the app's property store, and shows it in a list where each row can be
 * deleted. onCreate must run its steps in order: the views are looked up before the listeners and
 * the adapter use them, and the property store is built before setAdapterData reads from it. From
 * then on, the in-memory extraValuesList is the one source. Each add or delete changes it, and
 * updateElements then passes it to the adapter and writes the whole list back as JSON. A text
 * watcher on both inputs enables the add button only while both trimmed fields are non-empty.
 */
package com.evbetia.player.app.presentation.ui;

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
import com.evbetia.player.R;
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
    /**
     * Holds the list read from and written back to preferences. Delete positions coming from the
     * adapter index straight into its getList(), so the adapter must always show this same list in
     * the same order.
     */
    private ExtraValuePlayerInfoModelList extraValuesList;
    private Gson gson;
    private AndroidPropertyStore propertyStore;

    public static Intent newIntent(Context context) {
        return new Intent(context, SettingsExtraValueActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_extra);
        initViews();
        initListeners();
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
            public void onClick(View view) {
                // Both texts are trimmed and the pair is appended at the end of the list. Keys are
                // not checked for duplicates, so the same key can be added twice.
                extraValuesList.getList().add(new ExtraValuePlayerInfoModel(keyEditText.getText().toString().trim(),
                        valueEditText.getText().toString().trim()));
                // Refresh and save come before the fields are cleared. Clearing them then fires
                // the watchers, which disable the button again because both trimmed texts are now
                // empty.
                updateElements();
                keyEditText.setText(null);
                valueEditText.setText(null);
            }
        });
    }

    private void initAdapter() {
        extraValueAdapter = new SettingsExtraValueAdapter(getSettingsExtraClickListener());
        // With reverseLayout set to true, item 0 sits at the bottom and the newest appended pair
        // shows at the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, true));
        recyclerView.setAdapter(extraValueAdapter);
    }

    private void initProperty() {
        gson = Strings.GSON;
        String sharedPreferencesName = AndroidAppContext.getSharedPreferencesName(this);
        propertyStore = new AndroidPropertyStore(this, sharedPreferencesName);
    }

    private void setAdapterData() {
        // This key must match the one used in updateElements, or saved pairs will not load on the
        // next open.
        String extraAsJsonString = propertyStore.getString("customExtraInfo");
        // Gson returns null for null input, so a null result here is replaced with an empty list
        // before anything else uses it.
        extraValuesList = gson.fromJson(extraAsJsonString, ExtraValuePlayerInfoModelList.class);

        if (extraValuesList == null) {
            extraValuesList = new ExtraValuePlayerInfoModelList();
        }

        // This also writes the list straight back, so after the first open the store holds the
        // JSON of an empty list instead of nothing.
        updateElements();
    }

    private void updateElements() {
        extraValueAdapter.setData(extraValuesList.getList());
        propertyStore.putString("customExtraInfo", gson.toJson(extraValuesList));
    }

    private void deleteElement(int position) {
        // This is List.remove(int), so the position is an index. The entry at that index is
        // dropped, and the later entries move down one place before the refresh.
        extraValuesList.getList().remove(position);
        updateElements();
    }

    private ISettingsExtraClickListener getSettingsExtraClickListener() {
        return new ISettingsExtraClickListener() {
            @Override
            public void onClick(int position) {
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
                // Both fields are read again whichever one changed, because the same logic runs in
                // a separate watcher instance on each field.
                String key = keyEditText.getText().toString().trim();
                String value = valueEditText.getText().toString().trim();

                // For example, a key of "a" and a value of "   " trims to an empty value, so the
                // button is disabled.
                addButton.setEnabled(!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value));
            }
        };
    }
}
