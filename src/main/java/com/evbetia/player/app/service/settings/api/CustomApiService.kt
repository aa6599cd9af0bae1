/*
 * Runs the configured custom API pollers and keeps their latest results in a ValueTree for callers
 * and in a string cache under a fixed key. start first restores cached values into the tree. It
 * then adds player headers to each setting and starts one CustomApiRequester per setting, with
 * onPropertyChanged as the callback. Each change updates propertiesMap and the matching tree child
 * under the write lock, commits, and re-serializes the whole map to the cache. stop halts and
 * drops the requesters and clears the tree's children, but leaves propertiesMap and the cache as
 * they are.
 */
package com.evbetia.player.app.service.settings.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IContentCacheManager
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository
import com.evbetia.player.model.script.ValueTree
import java.lang.reflect.Type
import java.util.HashMap
import org.apache.commons.lang3.StringUtils

class CustomApiService(
    private val settingsRepository : CustomApiSettingsRepository,
    private val displayWidth: Int = -1,
    private val displayHeight: Int = -1,
    private val cacheManager: IContentCacheManager
) : ICustomApiService {

    /**
     * Keeps the requesters started by registerWatchers so that stop can cancel each one.
     */
    private val requestTasks = mutableListOf<CustomApiRequester>()
    private val logger: ILogger = AppContext.logger()
    private val customApiProps: ValueTree = ValueTree()
    /**
     * Mirrors the tree's children by key, holding both entries restored from cache and new ones,
     * because this map is what saveToCache serializes.
     */
    private var propertiesMap: MutableMap<String, JsonObject> = HashMap()
    private val gson = Gson()

    /**
     * Turns on setSupressErrors on every call and returns the live tree itself.
     */
    override fun getValueTree(): ValueTree {
        customApiProps.setSupressErrors(true)
        return customApiProps
    }

    override fun start() {
        readFromCache()
        val customApiSettingsList = settingsRepository.apiSettingsListModel.settingsList

        // With no settings, cached values are still loaded into the tree, but no requester starts.
        if (customApiSettingsList.isEmpty()) {
            logger.info(TAG, "start. No custom api settings found")
            return
        }

        logger.info(TAG, "start")

        registerWatchers(customApiSettingsList)
    }

    private fun registerWatchers(customCustomApiSettingsList: List<CustomApiSettingModel>) {
        customCustomApiSettingsList.forEach {
            addPlayersHeaders(it)
            val customApiRequester = CustomApiRequester(it, ::onPropertyChanged)
            requestTasks.add(customApiRequester)
            customApiRequester.start()
        }
    }

    /**
     * Appends to the model's own header list rather than a copy, so every request from that model
     * carries these five headers. Another start with the same models appends them again.
     */
    private fun addPlayersHeaders(customApiSettingModel: CustomApiSettingModel) {
        val headers = customApiSettingModel.headers

        headers.add(Pair("player-id", AppContext.getInstance().playerInfo.playerId))
        headers.add(Pair("screen-key", AppContext.getInstance().sharedStore.screenKey))
        headers.add(Pair("player-name", AppContext.getInstance().playerInfo.getPlayerName()))
        headers.add(Pair("player-display-width", displayWidth.toString()))
        headers.add(Pair("player-display-height", displayHeight.toString()))
    }

    private fun readFromCache() {
        val cachedString = cacheManager.getCachedString(CUSTOM_API_PROERTY_VALUE_KEY)
        // With one argument, isNoneBlank is true only for a non-null string that contains a
        // non-whitespace character.
        if (StringUtils.isNoneBlank(cachedString)) {
            try {
                val empMapType: Type = object : TypeToken<Map<String, JsonObject>>() {}.type
                // If parsing throws, the catch below logs it and propertiesMap keeps its earlier
                // contents.
                propertiesMap = gson.fromJson(cachedString, empMapType)
                customApiProps.lockWrite()
                try {
                    propertiesMap.forEach { t, u ->
                        customApiProps.createChild(t).setJson(u)
                    }
                } finally {
                    customApiProps.unlockWrite()
                    customApiProps.commitChanges()
                }
            } catch (e: Exception) {
                logger.error(TAG, "Can't read cached string ", e)
            }
        }
    }

    /**
     * Called from requester callbacks, where the key is never null but may be empty. The map is
     * updated before the tree, so if setJson throws, the finally block still commits and caches
     * the new value.
     */
    private fun onPropertyChanged(key: String?, jsonObject: JsonObject?) {
        if (key != null && jsonObject != null) {
            customApiProps.lockWrite()
            try {
                propertiesMap[key] = jsonObject
                customApiProps.createChild(key).setJson(jsonObject)
            } finally {
                customApiProps.unlockWrite()
                customApiProps.commitChanges()
                saveToCache()
            }
        }
    }

    /**
     * Writes the whole map each time, not only the changed key, so the cache holds every known
     * property.
     */
    private fun saveToCache(){
        val string = gson.toJson(propertiesMap)
        cacheManager.store(CUSTOM_API_PROERTY_VALUE_KEY, string)
    }

    override fun stop() {
        logger.info(TAG, "stop")
        // Each requester's timer is cancelled, and the list is cleared because a stopped requester
        // cannot start again.
        requestTasks.forEach {
            it.stop()
        }
        requestTasks.clear()
        customApiProps.removeChildren()
    }

    companion object {
        private val TAG = CustomApiService::class.java
        private const val CUSTOM_API_PROERTY_VALUE_KEY = "CUSTOM_API_PROERTY_VALUE_KEY"
    }
}
