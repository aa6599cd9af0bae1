/*
 * Carries a device's id, player and OS versions, company key, login name and device name, mapped
 * to JSON keys through Gson, with value equality over all six fields.
 */
package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

class DeviceInformation(
    @SerializedName("deviceId")
    val deviceId: String?,
    @SerializedName("playerVersion")
    private val playerVersion: String?,
    @SerializedName("osVersion")
    private val osVersion: String?,
    @SerializedName("companyKey")
    private val companyKey: String?,
    @SerializedName("loginName")
    private val loginName: String?,
    @SerializedName("deviceName")
    private val deviceName: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class check means a subclass instance never equals a DeviceInformation, which
        // keeps equals symmetric.
        if (javaClass != other?.javaClass) return false

        other as DeviceInformation

        if (playerVersion != other.playerVersion) return false
        if (osVersion != other.osVersion) return false
        if (companyKey != other.companyKey) return false
        if (loginName != other.loginName) return false
        if (deviceId != other.deviceId) return false
        if (deviceName != other.deviceName) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same six fields as equals with the usual 31 multiplier, a null field adding
        // 0, so equal objects hash equally.
        var result = playerVersion?.hashCode() ?: 0
        result = 31 * result + (osVersion?.hashCode() ?: 0)
        result = 31 * result + (companyKey?.hashCode() ?: 0)
        result = 31 * result + (loginName?.hashCode() ?: 0)
        result = 31 * result + (deviceId?.hashCode() ?: 0)
        result = 31 * result + (deviceName?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints every field, including companyKey and loginName, although only deviceId is public.
     */
    override fun toString(): String {
        return "DeviceInformation(deviceId=$deviceId, playerVersion=$playerVersion, osVersion=$osVersion, " +
                "companyKey=$companyKey, loginName=$loginName, deviceName=$deviceName)"
    }
}
