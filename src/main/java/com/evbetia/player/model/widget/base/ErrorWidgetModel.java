/*
 * Text widget that starts out reading Error. When given error text, it shows that text in default
 * formatting with a fixed error colour and a background colour set to 0.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.widget.TextWidgetModel;

public class ErrorWidgetModel extends TextWidgetModel {
    public ErrorWidgetModel() {
        this.text = "Error";
    }


    @Override
    public void setErrorText(String text) {
        this.text = text;
        setSolidBackgroundColor(0);// alpha-transparent
        if(this.textFormat == null) {
            this.textFormat = new TextFormatData();
        }
        this.textFormat.setDefaults();
        this.textFormat.textColor = 0xFF0000;
    }

    @Override
    public String toString() {
        return "ErrorContent:" + super.toString();
    }
}
