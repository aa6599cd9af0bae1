/*
 * Contract for preferences that format their own current value as display text.
 */
package com.evbetia.player.app.widgets;

/**
 * A preference that gives its own text for its current value, shown as its summary.
 */
public interface ILabeledPreference {

    String getValueLabel();
}
