/*
 * Keeps the custom API settings list as LiveData, seeded from the repository. After a delete it
 * republishes the repository's model so observers refresh.
 */
package com.evbetia.player.app.settings.api.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsListModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository

class CustomSettingsListViewModel(private val apiSettingsRepository: CustomApiSettingsRepository) :
    ViewModel() {
    val settingsList: MutableLiveData<CustomApiSettingsListModel> =
        MutableLiveData(apiSettingsRepository.apiSettingsListModel)

    fun delete(index: Int) {
        apiSettingsRepository.deleteSettingsApi(index)
        // postValue hands the value to the main thread, so observers see it on a later main-loop
        // pass, not inside delete.
        settingsList.postValue(apiSettingsRepository.apiSettingsListModel)
    }
}
