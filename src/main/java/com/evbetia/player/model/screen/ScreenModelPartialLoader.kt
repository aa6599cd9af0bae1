/*
 * Starts a screen's start items before the rest of the screen, then waits for them through
 * repeated polling. Construction preloads and initializes the start items and records them. Each
 * later pollPartialItems call checks whether any recorded item can already play or all have
 * finished loading. The first time either holds, it calls screen.preloadAndInit() for the
 * remaining content. The volatile flags then stop further checks.
 */
package com.evbetia.player.model.screen

import com.evbetia.player.model.ScreenModel
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.PlaylistItem

class ScreenModelPartialLoader(
    val screen: ScreenModel, enable: Boolean
) : Loggable() {

	/**
	 * Once this or isPartialLoadFinished turns true, polling stops, so preloadAndInit runs at most
	 * once.
	 */
	@Volatile
	var isPartialPlayReady = false
		private set

	@Volatile
	var isPartialLoadFinished = false
		private set

	// declared before isActive so that prepareStartItems() result is not overwritten by this initializer
	@Volatile
	private var partialStartItems: List<PlaylistItem<*>>? = null

	/**
	 * Evaluated during construction; when enable is false, short-circuiting skips
	 * prepareStartItems, so no start item is preloaded.
	 */
	@JvmField
	val isActive: Boolean = enable && prepareStartItems()

	/**
	 * Returns false only when the screen has no start items. An empty list still returns true.
	 */
	private fun prepareStartItems(): Boolean {
		val startItems = screen.startItems
		if (startItems != null) {
			if (isLogDebug) {
				logDebug("initializing " + startItems.size + " start items ")
			}
			for (startItem in startItems) {
				if (isLogDebug) {
					logDebug("initializing " + startItem + " " + startItem.creativeLabel + " " + startItem.logCreativeKey)
				}
				// Each start item is preloaded and initialized with order 0 before the list
				// becomes visible to the polling getters.
				startItem.preload(0)
				startItem.init(0)
			}

			partialStartItems = startItems
			return true
		}
		return false
	}

	fun pollPartialItems() {
		// Example: with two start items, the first loaded and allowed to play and the second still
		// loading, finished is false and ready is true, so the rest of the screen is initialized
		// on this poll.
		if (isActive && !isPartialPlayReady && !isPartialLoadFinished) {
			isPartialLoadFinished = isAllPartialLoadFinished
			isPartialPlayReady = isPartialLoadReadyToPlay
			if (isPartialPlayReady || isPartialLoadFinished) {
				// start items are done, initialize the rest of the screen
				logDebug("playlist load polling: partial items load is finished, initializing the rest")
				screen.preloadAndInit()
			}
		}
	}

	/**
	 * True as soon as any single start item is both loaded and allowed to play; it does not wait
	 * for the others.
	 */
	private val isPartialLoadReadyToPlay: Boolean
		get() {
			val partialStartItems = this.partialStartItems
			if (partialStartItems != null) {
				if (isLogDebug) {
					logDebug("isPartialLoadReadyToPlay: checking " + partialStartItems.size + " partialStartItems")
				}
				for (startItem in partialStartItems) {
					if (isLogDebug) {
						logDebug(
							"isPartialLoadReadyToPlay: startItem " + startItem + " isLoadComplete=" + startItem.isLoadComplete
									+ " isAllowedToPlay " + startItem.isAllowedToPlay
						)
					}
					if (startItem.isLoadComplete) {
						if (startItem.isAllowedToPlay) {
							if (isLogDebug) {
								logDebug("isPartialLoadReadyToPlay: startItem " + startItem + " is ready")
							}
							return true
						}
					}
				}
			}
			return false
		}

	/**
	 * Requires every start item to report its loading elements finished. An empty list counts as
	 * finished, so the first poll initializes the rest at once.
	 */
	private val isAllPartialLoadFinished: Boolean
		get() {
			val partialStartItems = partialStartItems
			if (partialStartItems != null) {
				for (startItem in partialStartItems) {
					if (!startItem.isLoadingElementsFinished) {
						if (isLogDebug) {
							logDebug("isAllPartialLoadFinished: startItem " + startItem + " is not finished yet")
						}
						return false
					}
				}
				if (isLogDebug) {
					logDebug("isAllPartialLoadFinished: all items are finished")
				}
				return true
			}
			return false
		}


}
