/*
 * Runs one CustomApiRequester for each stored custom API setting and merges their responses into
 * one ValueTree, which getValueTree exposes. start reads the repository list once and starts a
 * requester for each entry. Each changed response is written as a child of the tree under that
 * entry's propertyKey. stop stops and drops every requester and clears the tree, so a later start
 * builds fresh requesters. isStarted makes repeated start calls do nothing until stop runs.
 */
package com.evbetia.player.app.services.settings.api

import com.google.gson.JsonObject
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.service.settings.api.ICustomApiService
import com.evbetia.player.app.settings.api.CustomApiSettingsRepository
import com.evbetia.player.app.settings.api.ui.models.CustomApiSettingModel
import com.evbetia.player.model.script.ValueTree

/**
 * CustomApiService is responsible for managing custom API services by interacting with the CustomApiSettingsRepository.
 * This class implements the ICustomApiService interface, providing methods to start and stop the custom API services.
 *
 * @param settingsRepository The CustomApiSettingsRepository used for accessing API settings.
 *
 * @see ICustomApiService
 * @see CustomApiSettingsRepository
 */
class CustomApiService(private val settingsRepository: CustomApiSettingsRepository) : ICustomApiService {

    companion object {
        private val TAG = CustomApiService::class.java
    }

    /**
     * This flag keeps a second start from creating a duplicate set of requesters.
     */
    private var isStarted: Boolean = false

    private val requestTasks: MutableList<CustomApiRequester> = mutableListOf()

    private val logger = AppContext.logger()

    private val customApiProps: ValueTree = ValueTree()

    override fun getValueTree(): ValueTree {
        customApiProps.setSupressErrors(true)
        return customApiProps
    }
    override fun start() {
        if (isStarted) return

        val customApiSettingsList = settingsRepository.apiSettingsListModel.settingsList

        if (customApiSettingsList.isEmpty()) {
            logger.info(TAG, "start. No custom api settings found")
        } else {
            logger.info(TAG, "start.")
            registerWatchers(customApiSettingsList)
        }

        // The flag is set even for an empty list, so the repository is not read again until stop
        // has run.
        isStarted = true
    }

    private fun registerWatchers(customCustomApiSettingsList: List<CustomApiSettingModel>) {
        customCustomApiSettingsList.forEach { apiSettingModel ->
            val customApiRequester = CustomApiRequester(apiSettingModel) { propertyKey, jsonObject ->
                onPropertyChanged(propertyKey, jsonObject)
            }

            requestTasks.add(customApiRequester)
            customApiRequester.start()
        }
    }

    /**
     * This runs from the requester's response callback. The write lock is released in finally, and
     * commitChanges is then called even if setJson throws.
     */
    private fun onPropertyChanged(key: String, jsonObject: JsonObject) {
        customApiProps.lockWrite()

        try {
            customApiProps.createChild(key).setJson(jsonObject, true)
        } finally {
            customApiProps.unlockWrite()
            customApiProps.commitChanges()
        }
    }

    override fun stop() {
        logger.info(TAG, "stop.")

        // Each requester is stopped before the list is cleared, so no Timer keeps polling without
        // a reference here.
        requestTasks.forEach { it.stop() }
        requestTasks.clear()

        isStarted = false

        // Removing the children keeps values from the previous run from staying visible after
        // stop.
        customApiProps.removeChildren()
    }
}
