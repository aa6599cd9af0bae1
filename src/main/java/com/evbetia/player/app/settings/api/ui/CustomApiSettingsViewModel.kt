/*
 * A view model holds the setting being edited and whether it is new. selectModifiedOrCreate must
 * run first, to load the model at an index or start a blank one. save then updates that index or
 * appends the model, and in between the fragment changes currentModelCustom's fields in place.
 */
package com.evbetia.player.app.settings.api.ui

import androidx.lifecycle.ViewModel

import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository

class CustomApiSettingsViewModel(
    val repository: CustomApiSettingsRepository
) : ViewModel() {

    private var modifiedIndex: Int? = null
    var currentModelCustom: CustomApiSettingModel = CustomApiSettingModel()

    fun save() {
        if (modifiedIndex == null) {
            repository.add(currentModelCustom)
        } else {
            repository.update(modifiedIndex!!, currentModelCustom)
        }
    }

    fun selectModifiedOrCreate(index: Int?) {
        modifiedIndex = index
        if (modifiedIndex != null) {
            currentModelCustom = repository.getSettingModel(modifiedIndex!!)
        } else {
            currentModelCustom = CustomApiSettingModel()
        }
    }

}
