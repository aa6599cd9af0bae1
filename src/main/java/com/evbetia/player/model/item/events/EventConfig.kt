/*
 * Describes one configured event (name, trigger, category and Data payload) with value equality
 * over all four fields. Its companion builds a one-item list with a popup event placed at top and
 * left 0.25, width and height 0.5.
 */
package com.evbetia.player.model.item.events

import com.google.gson.annotations.SerializedName

class EventConfig(
    @SerializedName("configName")
    private val configName: String? = null,
    @SerializedName("triggerBy")
    val triggerBy: String? = null,
    @SerializedName("category")
    private val category: String? = null,
    @SerializedName("data")
    val data: Data? = Data()
) {

    /**
     * Compares all four fields, including the nested Data, which compares its fields by value
     * except border, whose class keeps reference equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventConfig) return false

        if (configName != other.configName) return false
        if (triggerBy != other.triggerBy) return false
        if (category != other.category) return false
        if (data != other.data) return false

        return true
    }

    /**
     * Mixes the same four fields as equals with the usual 31 multiplier, counting null as 0, so
     * equal configs give equal hashes.
     */
    override fun hashCode(): Int {
        var result = configName?.hashCode() ?: 0
        result = 31 * result + (triggerBy?.hashCode() ?: 0)
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "EventConfig(configName=$configName, triggerBy=$triggerBy, category=$category, data=$data)"
    }

    companion object {
        /**
         * Builds a new list on each call, so callers may change it without affecting later calls.
         */
        fun createConfig(): List<EventConfig> {
            return arrayListOf(
                EventConfig(
                    "Event 1",
                    "DYNAMIC_EVENT",
                    "popup",
                    Data(
                        "d01e9444-c82f-440d-b156-6249f08c63ad.cnt",
                        positionScale = PositionScale(0.25F, 0.25F, 0.5F, 0.5F)
                    )
                )
            )
        }
    }
}
