/*
 * Gson-bound holder of a single zone name string.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

/**
 * Time zone chosen for a clock, by its id (such as "Europe/Paris").
 */
public class TimeZoneData {
    @Expose
    public String name;
}
