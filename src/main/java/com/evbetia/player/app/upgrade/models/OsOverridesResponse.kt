/*
 * Gson-mapped list of OS overrides, queried by the running SDK level.
 */
package com.evbetia.player.app.upgrade.models

import com.google.gson.annotations.SerializedName

data class OsOverridesResponse(
    @SerializedName("osOverrides") var osOverrides: ArrayList<OsOverrides> = arrayListOf()
) {
    /**
     * Returns the version of the Android entry with the smallest bound above sdkInt: bounds 26 and
     * 30 with sdkInt 28 pick 30; no match gives null.
     */
    fun tryGetOsOverridesVersion(sdkInt: Int): String? {
        return osOverrides
            .filter { it.os == "Android" }
            .sortedBy { it.convertVersionToInt() }
            .firstOrNull { it.convertVersionToInt() > sdkInt }?.version
    }
}
