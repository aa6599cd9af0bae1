/*
 * Gson model with two exposed fields: a reporting switch and the key that impressions are reported
 * under.
 */
package com.evbetia.player.model.base;

import com.google.gson.annotations.Expose;

/**
 * Impression reporting settings of a creative or widget.
 */
public class ImpressionReportConf {

    @Expose
    public boolean enabled;

    @Expose
    public String impressionKey;
}
