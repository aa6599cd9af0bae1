/*
 * Lists the kinds of inner settings as plain constants with no data.
 */
package com.evbetia.player.app.data.models;

public enum InnerSettingsType {
    CACHE_CONTROL,
    VIDEO_TRANSITION_TUNE,
    EXTERNAL_INTERFACES,
    EVENT_TRANSITION_OVERRIDE,
    WEBPAGE,
    WEB_SERVER
}
