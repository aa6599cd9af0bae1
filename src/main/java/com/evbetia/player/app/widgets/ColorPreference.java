/*
 * Edits a 24-bit RGB color or "no color" (null), persisted as an int where -1 means default. The
 * dialog view is built in code: Default, Black and White buttons, an Edit button that opens a
 * hex-entry prompt, and a text view showing the current color. Every path goes through one of the
 * setColor overloads, which drop the alpha byte and call updateColor to refresh the text.
 * onBindDialogView reloads the stored value, and onDialogClosed asks the change listener before
 * persisting or clearing it. getColorLabel reads storage itself if the dialog has never been
 * bound.
 */
package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Preference for selecting color.
 *
 */
public class ColorPreference extends DialogPreferenceEx {

    /**
     * Null means default; values set through setColor keep only the low 24 bits.
     */
    Integer color = null;
    TextView colorTextEdit;
    LinearLayout view;
    /**
     * Lets getColorLabel read storage at most once before the first dialog bind; onBindDialogView
     * reloads on every open regardless.
     */
    boolean isValueLoaded = false;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getColorLabel() {

        if(!isValueLoaded) {
            loadValue();
        }

        if(color != null) {
            // Only exact 0x000000 and 0xFFFFFF get names; for example 0x0000FF gives "ff",
            // uppercased to "FF" and padded to "#0000FF".
            switch (color) {
                case 0x000000:
                    return "Black";
                case 0xFFFFFF:
                    return "White";
                default:
                    return "#"+StringUtils.leftPad(Integer.toHexString(color).toUpperCase(Locale.getDefault()), 6, '0');
            }
        } else {
            return "Default";
        }
    }

    //set color using number
    public void setColor(Integer color) {
        // Color.BLACK is 0xFF000000; masking leaves 0x000000, so the Black button matches the
        // "Black" label.
        this.color = color==null ? color : (color & 0xFFFFFF); //ignoring alpha channel
        updateColor();
    }

    //set color using string (hex)
    public void setColor(String color2edit) {
        // Trims and strips one leading '#', so " #ff8000 " becomes "ff8000" and parses to
        // 0xFF8000.
        if(color2edit!=null) {
            color2edit = color2edit.trim();
            if(color2edit.length()>0 && color2edit.charAt(0)=='#') {
                color2edit = color2edit.substring(1);
            }
            color2edit = color2edit.trim();
        }
        if(!StringUtils.isEmpty(color2edit)) {
            try {
                // Text that is not hex, or is above 0x7FFFFFFF such as "FFFFFFFF", throws here and
                // leaves color unchanged; updateColor still runs.
                Integer numColor = Integer.parseInt(color2edit, 16);
                color = numColor;
                color = color & 0xFFFFFF;//ignoring alpha channel
            } catch(Exception e) {
            }
        } else {
            // Null or empty text resets to default.
            color = null;
        }
        updateColor();
    }

    public void updateColor() {
        if(colorTextEdit!=null) {
            String str;
            if(color != null) {
                // A value with the top bit set prints as 8 hex digits, so the first two (the alpha
                // byte) are dropped.
                str = Integer.toHexString(color);
                if(str.length()>6) {
                    str = str.substring(2);//ignoring alpha channel
                }
                // Pads short values, e.g. "ff" becomes "0000ff" and then "#0000FF".
                str = StringUtils.leftPad(str, 6, '0');
                str = "#"+StringUtils.leftPad(str.toUpperCase(Locale.getDefault()), 6, '0');
            } else {
                str = "DEFAULT";
            }
            str = str.toUpperCase(Locale.getDefault());
            // setText fires the TextWatcher, which calls setColor and then updateColor again; the
            // re-parsed text produces the same string, so this check ends the cycle. "DEFAULT"
            // fails to parse as hex at 'U', which also leaves the text as it is.
            if(!str.equals(colorTextEdit.getText().toString())) {
                colorTextEdit.setText(str);
            }
        }
    }

    @Override
    public View onCreateDialogView() {

        final Context context = getContext();

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);

        LinearLayout buttonPane = new LinearLayout(context);
        LinearLayout.LayoutParams buttonPaneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        view.addView(buttonPane, buttonPaneParams);
        buttonPane.setPadding(10, 0, 10, 5);

        Button button = new Button(context);
        button.setText("Default");
        // Every button in both rows reuses this reduced size.
        final float buttonTextSize = button.getTextSize()-2.0f;
        button.setTextSize(buttonTextSize);
        LinearLayout.LayoutParams paramsBtn = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        buttonPane.addView(button, paramsBtn);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cast selects the Integer overload; a bare null would be ambiguous between
                // setColor(Integer) and setColor(String).
                setColor((Integer)null);
            }
        });

        button = new Button(context);
        button.setText("Black");
        button.setTextSize(buttonTextSize);
        paramsBtn = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        buttonPane.addView(button, paramsBtn);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setColor(Color.BLACK);
            }
        });

        button = new Button(context);
        button.setText("White");
        button.setTextSize(buttonTextSize);
        paramsBtn = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        buttonPane.addView(button, paramsBtn);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setColor(Color.WHITE);
            }
        });

        // Now the color edit pane
        LinearLayout colorTextPane = new LinearLayout(context);
        colorTextPane.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        colorTextPane.setPadding(10, 0, 10, 5);
        view.addView(colorTextPane, etParams);

        button = new Button(context);
        button.setText("Edit");
        button.setTextSize(buttonTextSize);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        colorTextPane.addView(button, tvParams);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle("Color");
                alert.setMessage("Enter hex color value");
                alert.setCancelable(true);

                //set negative button
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                final EditText input = new EditText(context);
                // Prefills only a real color, so the prompt never starts with "DEFAULT".
                if(color!=null) {
                    input.setText(colorTextEdit.getText());
                }
                alert.setView(input);

                //set positive button
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String result = input.getText().toString();
                        // Goes through string parsing, so invalid input leaves the current color
                        // as it was.
                        setColor(result);
                    }
                });

                alert.show();
            }
        });

        colorTextEdit = new TextView(context);
        colorTextEdit.setPadding(16, 0, 0, 0);
        tvParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        colorTextPane.addView(colorTextEdit, tvParams);
        colorTextEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable ed) {
                // Keeps color in step with the shown text; updateColor only writes when the text
                // differs, which stops the watcher from looping.
                setColor(colorTextEdit.getText().toString());
                updateColor();
            }
        });

        return view;
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onBindDialogView(final View v) {
        super.onBindDialogView(v);
        // Reloading on every open discards edits from a dialog that was cancelled.
        loadValue();
        updateColor();
    }

    private void loadValue() {
        isValueLoaded=true;
        // Masked colors range from 0 to 0xFFFFFF, so they never collide with the -1 default
        // marker.
        color = getPersistedInt(-1);
        if(color==-1)  {
            color = null;
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if(positiveResult) {
            // The listener receives the Integer or null, and a false return skips persisting.
            if(!callChangeListener(color)) {
                positiveResult = false;
            }
        }

        if(positiveResult) {
            if(color!=null) {
                persistInt(color);
            } else {
                // Writes -1 and then removes the key; getPersistedInt(-1) reads both as default.
                persistInt(-1);
                getEditor().remove(getKey());
                getEditor().commit();
            }
        }
    }
}
