/*
 * A multi-select list of times of day whose entries come from
 * StringDateUtil.createHourlyIntervals, with a row of quick-select buttons added to the dialog.
 * Most buttons check entries by index: index 0 alone, indices 0 and 24 (or 12), every 6th (or
 * 3rd), or every 2nd (or all), depending on halfHourIntervals. "5 minutes" instead stores 288
 * fixed "HH:mm" strings directly through setValues.
 */
package com.evbetia.player.app.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evbetia.player.util.StringDateUtil;

import java.util.HashSet;
import java.util.Set;

public class HourSchedulePreference extends MultiSelectListPreferenceCustom {

    private static final int BUTTON_TEXT_SIZE = 12;
    /**
     * Chooses the interval spacing passed to createHourlyIntervals and the index steps the buttons
     * use.
     */
    private boolean halfHourIntervals = true;

    public HourSchedulePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries();
    }

    public HourSchedulePreference(Context context) {
        super(context);

        initEntries();
    }

    public void initEntries() {
        String[] hours = StringDateUtil.createHourlyIntervals(halfHourIntervals);
        // The same strings serve as both labels and stored values.
        setEntryValues(hours);
        setEntries(hours);
    }

    private void addButton(String caption, LinearLayout buttonPane, View.OnClickListener listener) {
        Button btn = new Button(getContext());
        btn.setText(caption);
        btn.setTextSize(BUTTON_TEXT_SIZE);
        // A width of 0 with weight 1 splits the row evenly among the buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        buttonPane.addView(btn, params);
        btn.setOnClickListener(listener);
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        final Context context = getContext();

        RelativeLayout view = new RelativeLayout(context);

        LinearLayout buttonPane = new LinearLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        view.addView(buttonPane, layoutParams);
        buttonPane.setPadding(10, 0, 10, 5);

        addButton("Clear All", buttonPane, v -> uncheckAll());

        addButton("Midnight", buttonPane, v -> {
                // Checks only index 0 and clears every other entry.
                setItemChecked(0, true);
                for(int i=1; i<getEntryCount(); i++) {
                    setItemChecked(i, false);
                }
        });

        addButton("12 hours", buttonPane, v -> {
            // With halfHourIntervals set, indices 0 and 24 are checked; otherwise 0 and 12.
            int hourlyInterval = halfHourIntervals ? 24 : 12;
            for(int i=0; i<getEntryCount(); i++) {
                setItemChecked(i, i == 0 || i == hourlyInterval);
            }
        });

        addButton("3 hours", buttonPane, v -> {
            // Checks every index divisible by the step, e.g. 0, 6, 12, 18… when halfHourIntervals
            // is set.
            int hourlyInterval = halfHourIntervals ? 6 : 3;
            for(int i=0; i<getEntryCount(); i++) {
                setItemChecked(i, (i % hourlyInterval) == 0);
            }
        });

        addButton("Hourly", buttonPane, v -> {
            if(halfHourIntervals) {
                for (int i = 0; i < getEntryCount(); i++) {
                    // Checks even indices only; without half-hour spacing every entry is checked.
                    setItemChecked(i, (i % 2) == 0);
                }
            } else {
                for (int i = 0; i < getEntryCount(); i++) {
                    setItemChecked(i, true);
                }
            }
        });

        addButton("5 minutes", buttonPane, v -> save5MinutesInterval());


        builder.setView(view);
    }

    @SuppressLint("DefaultLocale")
    private void save5MinutesInterval() {

        Set<String> values = new HashSet<>();
        // 24 hours × 12 five-minute steps gives 288 strings, "00:00" through "23:55", passed to
        // setValues as they are.
        for(int hour=0; hour<24; hour++) {
            for(int mins=0; mins<60; mins+=5) {
                String h = String.format("%02d", hour);
                String m = String.format("%02d", mins);
                String interval = h + ":" + m;
                values.add(interval);
            }
        }

        setValues(values);
    }

}
