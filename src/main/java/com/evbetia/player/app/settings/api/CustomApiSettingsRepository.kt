/*
 * Keeps the list of custom API settings in memory as LiveData and mirrors it as JSON to the
 * property store under one key. The constructor loads the stored JSON once. Each add, update or
 * delete changes the list inside the current LiveData value in place, then calls save. Save
 * re-posts that same object to notify observers and writes the whole list back.
 */
package com.evbetia.player.app.settings.api

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.settings.api.ui.models.CustomApiSettingModel
import com.evbetia.player.app.settings.api.ui.models.CustomApiSettingsListModel
import com.evbetia.player.app.store.IPropertyStore

class CustomApiSettingsRepository(private val propertyStore: IPropertyStore) {
    private val logger: ILogger = AppContext.logger()
    val apiSettingsListModel = MutableLiveData<CustomApiSettingsListModel>()
    private val gson = Gson()

    companion object {
        val ApiIntegrationSettingsListKey = "ApiIntegrationSettingsList"
    }

    init {
        // Loading here sets the value before getSettingModel and the mutators dereference it with
        // !!.
        apiSettingsListModel.value = getSettingsListModel()
    }

    private fun getSettingsListModel(): CustomApiSettingsListModel {
        val settingsString =
            propertyStore.getString(ApiIntegrationSettingsListKey)
        var apiSettingModel = CustomApiSettingsListModel()

        // With nothing stored, an empty list model is kept, so the repository starts with zero
        // entries.
        if (settingsString != null) {
            apiSettingModel = gson.fromJson(
                settingsString,
                CustomApiSettingsListModel::class.java
            )

            logger.info(
                CustomApiSettingsRepository::class.java.simpleName, "Reading api settings: $settingsString"
            )
        }

        return apiSettingModel
    }

    /**
     * Indices follow list order: deleting index 1 of three entries moves the third to index 1, and
     * an out-of-range index throws.
     */
    fun getSettingModel(index: Int): CustomApiSettingModel = apiSettingsListModel.value!!.settingsList[index]

    fun deleteSettingsApi(index: Int) {
        apiSettingsListModel.value!!.settingsList.removeAt(index)
        save()
    }

    fun add(customApiSettingsModel: CustomApiSettingModel) {
        apiSettingsListModel.value!!.settingsList.add(customApiSettingsModel)
        save()
    }

    fun update(index: Int, modelCustom: CustomApiSettingModel) {
        apiSettingsListModel.value!!.settingsList[index] = modelCustom
        save()
    }

    private fun save() {
        // The list was changed in place, so re-assigning the same object is what makes observers
        // fire; setValue must run on the main thread.
        apiSettingsListModel.value = apiSettingsListModel.value
        val settingsString = gson.toJson(apiSettingsListModel.value)
        logger.info(CustomApiSettingsRepository::class.java.simpleName, "Saving api settings: $settingsString")
        // The full list overwrites the single key on every change.
        propertyStore.putString(ApiIntegrationSettingsListKey, settingsString)
    }
}
