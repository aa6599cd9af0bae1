/*
 * Gson-bound settings that extend the clock model with a target instant, a count direction and
 * labels for each unit. eventDate is a primitive long, so a missing value reads as 0, which is the
 * epoch itself.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;

/**
 * Clock text that counts down to (or up from) eventDate. The text is a pattern of d, h, m and s
 * runs that the widget fills in; the labels name the units.
 */
public class CountdownWidgetModel extends ClockWidgetModel {
    /**
     * "countdown" or "countup".
     */
    @Expose
    public String type;
    /**
     * Event time in ms since the epoch.
     */
    @Expose
    public long eventDate;
    @Expose
    public String separatorChar;
    @Expose
    public String daysLabel;
    @Expose
    public String hoursLabel;
    @Expose
    public String minutesLabel;
    @Expose
    public String secondsLabel;
}
