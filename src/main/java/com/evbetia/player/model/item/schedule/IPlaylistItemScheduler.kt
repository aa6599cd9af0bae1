/*
 * Kotlin contract with two calls: register, which takes a list of playlist models, and unregister,
 * which takes no arguments.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.model.PlaylistModel

/**
 * Sets up the timed starts and stops of the items of the given playlists; unregister drops them.
 */
interface IPlaylistItemScheduler {
    fun register(playlists: List<PlaylistModel>)
    fun unregister()
}
