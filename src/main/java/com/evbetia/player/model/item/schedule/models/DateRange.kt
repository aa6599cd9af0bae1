/*
 * Gson-mapped date span with optional from and to strings and a yearly-recurrence flag.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose

data class DateRange(
    @Expose
    var from: String? = null,
    @Expose
    var to: String? = null,
    @Expose
    var isYearlyRecurring: Boolean? = null,
)
