package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose

/**
 * Time of day range in seconds since midnight, e.g. from 28800 to 64800 is 08:00 to 18:00.
 * Either bound may be null.
 */
data class DaytimeRange(
    @Expose
    var from: Int? = null,
    @Expose
    var to: Int? = null,
)
