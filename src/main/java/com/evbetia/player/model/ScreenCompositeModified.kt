/*
 * Scans a screen's playlists once, at construction, mapping each composite creative key to its
 * newest modified timestamp; later lookups read only that snapshot.
 */
package com.evbetia.player.model

import com.evbetia.player.model.item.CompositeItem
import com.evbetia.player.model.item.PlaylistItem

class ScreenCompositeModified(screen: ScreenModel) {

    companion object {
        // Keeps the newest modified timestamp per composite creative key
        private fun collectCompositeModifiedTs(screen: ScreenModel) : Map<String, Long> {
            val modified = HashMap<String, Long>()
            screen.playlists.forEach { playlist ->
                playlist.playlistItems.forEach { item: PlaylistItem<*> ->
                    if (item is CompositeItem) {
                        val curModified = modified[item.creativeKey]
                        // A key seen in several playlists keeps the largest date: 100 then 250
                        // stores 250; a tie keeps the first.
                        if (curModified == null || curModified < item.modifiedDate) {
                            modified[item.creativeKey] = item.modifiedDate
                        }
                    }
                }
            }
            return modified.toMap()
        }
    }

    private val compositeToModified = collectCompositeModifiedTs(screen)

    /**
     * Unknown keys give -1, so use hasCompositeKey to tell absence from a stored -1.
     */
    fun getCompositeModifiedTs(creativeKey: String): Long = compositeToModified[creativeKey] ?: -1L

    fun hasCompositeKey(creativeKey: String) = compositeToModified.containsKey(creativeKey)
}
