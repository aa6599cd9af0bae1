/*
 * Loads the list of custom API settings once, at construction, by parsing JSON stored under a
 * fixed property store key, and keeps it in memory. Reads by index go to that in-memory list and
 * never reload from the store. Add, update and delete change the in-memory list first and then
 * write the whole list back as JSON under the same key, replacing the previous value.
 */
package com.evbetia.player.app.service.settings.api.models

import com.google.gson.Gson
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.store.IPropertyStore

class CustomApiSettingsRepository(private val propertyStore: IPropertyStore) {

    private val gson = Gson()
    private val logger: ILogger = AppContext.logger()
    /**
     * Kotlin runs property initializers in declaration order, so gson and logger above must stay
     * before this line or getSettingsListModel would find them null.
     */
    val apiSettingsListModel: CustomApiSettingsListModel = getSettingsListModel()

    companion object {
        val ApiIntegrationSettingsListKey = "ApiIntegrationSettingsList"
    }

    private fun getSettingsListModel(): CustomApiSettingsListModel {

        val settingsString = propertyStore.getString(ApiIntegrationSettingsListKey)

        var apiSettingModel = CustomApiSettingsListModel()

        // When nothing is stored under the key, the empty default list model is kept and nothing
        // is logged.
        settingsString?.let {
            apiSettingModel = gson.fromJson(it, CustomApiSettingsListModel::class.java)

            logger.info(CustomApiSettingsRepository::class.java.simpleName, "Reading api settings: $it")
        }

        return apiSettingModel
    }

    fun getSettingModel(index: Int): CustomApiSettingModel {
        // An index outside the list throws rather than returning null.
        return apiSettingsListModel.settingsList[index] as CustomApiSettingModel
    }

    fun deleteSettingsApi(index: Int) {
        apiSettingsListModel.settingsList.removeAt(index)

        save()
    }

    fun add(customApiSettingsModel: CustomApiSettingModel) {
        apiSettingsListModel.settingsList.add(customApiSettingsModel)

        save()
    }

    fun update(index: Int, modelCustom: CustomApiSettingModel) {
        apiSettingsListModel.settingsList[index] = modelCustom

        save()
    }

    /**
     * Serializes the entire list on every change, so a single edit rewrites all stored settings.
     */
    private fun save() {
        val settingsString = gson.toJson(apiSettingsListModel)

        logger.info(CustomApiSettingsRepository::class.java.simpleName, "Saving api settings: $settingsString")

        propertyStore.putString(ApiIntegrationSettingsListKey, settingsString)
    }


}
