/*
 * Holds one date window as from and to strings plus a yearly-recurrence flag, read and written by
 * Gson through the exposed fields, and compares by value so equal ranges match in lists and hashed
 * collections.
 */
package com.evbetia.player.model.item.schedule;

import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.Objects;

public class DateRange {
    @Expose
    public String  from;
    @Expose
    public String  to;
    @Expose
    public Boolean isYearlyRecurring;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DateRange dateRange = (DateRange) o;
        // Objects.equals treats two null fields as equal.
        return Objects.equals(from, dateRange.from) && Objects.equals(to, dateRange.to) && Objects.equals(isYearlyRecurring, dateRange.isYearlyRecurring);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{from, to, isYearlyRecurring});
    }
}
