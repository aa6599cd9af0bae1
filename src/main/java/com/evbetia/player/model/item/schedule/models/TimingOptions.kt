/*
 * Gson-mapped flags for forcing start time and duration, compared and hashed field by field.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class TimingOptions(
    @Expose
    @SerializedName("forceStartTime")
    var forceStartTime: Boolean? = null,

    @Expose
    @SerializedName("forceDuration")
    var forceDuration: Boolean? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other has a null javaClass, so a null argument returns false here.
        if (javaClass != other?.javaClass) return false

        other as TimingOptions

        if (forceStartTime != other.forceStartTime) return false
        if (forceDuration != other.forceDuration) return false

        return true
    }

    override fun hashCode(): Int {
        // Null flags count as 0; for example, forceStartTime true and forceDuration null give 31 *
        // 1231 = 38161.
        var result = forceStartTime?.hashCode() ?: 0
        result = 31 * result + (forceDuration?.hashCode() ?: 0)
        return result
    }
}
