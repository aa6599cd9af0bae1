package com.evbetia.player.app.service.settings.api.models

/**
 * The custom API settings as stored under "ApiIntegrationSettingsList"; the empty mutable default
 * lets add() work without a stored list.
 */
data class CustomApiSettingsListModel(
    var settingsList: MutableList<CustomApiSettingModel> = mutableListOf()
)
