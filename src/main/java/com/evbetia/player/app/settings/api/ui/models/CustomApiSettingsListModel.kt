/*
 * Wrapper serialized as one JSON object holding every stored setting.
 */
package com.evbetia.player.app.settings.api.ui.models

data class CustomApiSettingsListModel(
    var settingsList: MutableList<CustomApiSettingModel> = mutableListOf()
)
