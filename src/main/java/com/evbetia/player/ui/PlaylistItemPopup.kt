/*
 * Shows a single playlist item as a popup over the screen player's view, with a background view
 * behind it, a position given in percent of the screen, an enter and exit transition, and optional
 * sounds. show first closes any open popup, builds the views, and records a PopupData in
 * currentPopup before sizing the popup and choosing animations, because those helpers read
 * currentPopup. It then runs the enter transition and schedules an automatic close after the
 * item's duration. close, or the scheduled runnable, clears currentPopup and plays the exit
 * transition before tearing the views down. updateScreenSize recomputes the geometry and
 * animations of the open popup.
 */
package com.evbetia.player.ui

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.model.item.config.popup.PopupConfig
import com.evbetia.player.model.item.config.popup.Position
import com.evbetia.player.platform.Platform
import com.evbetia.player.ui.graphics.Color
import com.evbetia.player.ui.item.ErrorItemPresenter
import com.evbetia.player.ui.item.PlaylistItemPresenter
import com.evbetia.player.ui.transition.IPresenterTransition
import com.evbetia.player.ui.transition.ITransitionDefinition
import com.evbetia.player.ui.transition.animation.AlphaAnimationParameters
import com.evbetia.player.ui.transition.animation.TranslateAnimationParameters
import com.evbetia.player.ui.transition.animation.ZoomAnimationParameters
import com.evbetia.player.ui.view.ISizeable
import com.evbetia.player.ui.view.IView

internal class PlaylistItemPopup : Loggable() {

    private var currentPopup: PopupData? = null

    fun show(
        screenPlayerPresenter: ScreenPlayerPresenter,
        item: PlaylistItem<*>
    ): PlaylistItemPresenter<*> {
        // Only one popup exists at a time; close(null) closes the current one whatever presenter
        // it holds.
        if (currentPopup != null) {
            close(null)
        }

        val backgroundView = screenPlayerPresenter.createPresenterView(screenPlayerPresenter.view)

        val itemPresenter = createItemPresenter(screenPlayerPresenter, item, backgroundView!!)

        val popupConf = item.config?.popupConfig
        if (popupConf == null) {
            Platform.UI.showScreenNotification(screenPlayerPresenter.view, "Can't display popup. Popup config could not be read: ${item.config}")
            return itemPresenter
        }

        // The same Runnable instance is posted for auto-close and later passed to removeCallbacks,
        // and close(itemPresenter) acts only while this presenter is still the current popup.
        val handler = Runnable {
            logDebug("close item popup")
            close(itemPresenter)
        }

        val popupData = PopupData(itemPresenter, screenPlayerPresenter, popupConf, handler, backgroundView)
        val rectConverted =
            convertToPixelsRect(popupConf.position, screenPlayerPresenter)
        logDebug("Position: ${popupConf.position}")
        val color = getBackgroundColor(popupConf)

        backgroundView.setBackgroundColor(color)
        // Must be set before updatePopupSize and setupAnimation, which do nothing while
        // currentPopup is null.
        currentPopup = popupData

        updatePopupSize(rectConverted)
        setupAnimation(rectConverted, screenPlayerPresenter, popupConf)

        // Enter transition from no presenter to the new item; its completion callback starts the
        // item and then plays the event sounds.
        popupData.transitionHandler.invoke(
            screenPlayerPresenter.presenterView,
            { _, to, _, _ ->
                to.start()
                playSound(screenPlayerPresenter)
            },
            popupData.transitionDefinition, null, itemPresenter
        )

        // Duration is multiplied by 1000 for the millisecond delay, e.g. 5 becomes 5000.
        screenPlayerPresenter.presenterView.postDelayed(handler, (item.duration * 1000L))

        return itemPresenter
    }

    /**
     * Expects the "sounds" event property to be a JSON array of strings; a non-string value or bad
     * JSON is caught, shown as a notification and logged, while a missing property or missing
     * event properties is only logged.
     */
    private fun playSound(screenPlayer: ScreenPlayerPresenter) {
        val eventProperties = screenPlayer.appContext.remoteEventPropertiesStore.eventProperties
        if (eventProperties != null) {
            val sounds = eventProperties[SOUNDS]
            if (sounds != null) {
                try {
                    val listType = object : TypeToken<List<String>>() {}.type
                    val soundsList = (Gson().fromJson(sounds as String, listType)) as List<String>
                    screenPlayer.appContext.soundService?.playSoundFilesSequentially(soundsList) { errorMessage ->
                        screenPlayer.showNotification(errorMessage)
                    }
                } catch (e: Exception) {
                    screenPlayer.showNotification("Exception when trying to play sound ${e.message}")
                    logError("Can't parse list of sounds: $sounds", e)
                }
            } else {
                logInfo("no sounds received from event")
            }
        } else {
            logInfo("eventProperties are null")
        }
    }

    private fun getBackgroundColor(popupConf: PopupConfig): Int {
        val backgroundFill = popupConf.backgroundFill
        // Without a background fill, color 0 with alpha 0f is passed to Color.getColor.
        val backgroundColor = backgroundFill?.color ?: 0
        val backgroundAlpha = backgroundFill?.alpha ?: 0f
        return Color.getColor(backgroundColor, backgroundAlpha)
    }

    /**
     * Only "percent" units are handled, e.g. left 10 and width 50 on a 1920 px wide screen give
     * left 192 and width 960. Other units throw IllegalArgumentException out of show or
     * updateScreenSize.
     */
    private fun convertToPixelsRect(position: Position, screenPlayer: ScreenPlayerPresenter): Rect {
        return when (position.units) {
            "percent" -> return Rect(
                position.left * screenPlayer.width / 100f,
                position.top * screenPlayer.height / 100f,
                position.width * screenPlayer.width / 100f,
                position.height * screenPlayer.height / 100f
            )
            else -> {
                throw IllegalArgumentException("${position.units} is not supported")
            }
        }
    }

    private fun setupAnimation(
        rectConverted: Rect,
        screenPlayer: ScreenPlayerPresenter,
        popupConf: PopupConfig
    ) {
        // Distance from the popup's left or top edge to the far screen edge, e.g. 1920 - 192 =
        // 1728, used as the slide offset. A null or unlisted animationType keeps the transition's
        // default definition.
        val differenceX = screenPlayer.width - rectConverted.left
        val differenceY = screenPlayer.height - rectConverted.top

        popupConf.animationType?.also {
            when (it) {
                "fadeIn" -> setupFadeInAnimation()
                "slideLeft" -> setupTransitionAnimation(differenceX, 0f)
                "slideRight" -> setupTransitionAnimation(-differenceX, 0f)
                "slideUp" -> setupTransitionAnimation(0f, differenceY)
                "slideDown" -> setupTransitionAnimation(0f, -differenceY)
                "zoomIn" -> setupZoomInAnimation()
            }
        }
    }

    /**
     * Sets both the enter and the exit animation on the current popup's transition definition;
     * with no current popup nothing is set.
     */
    private fun setupFadeInAnimation() {
        val animationFactory = Platform.UI.createAnimationFactory()
        currentPopup?.transitionDefinition.also {
            it?.inAnimation = animationFactory.createAlphaAnimation(
                AlphaAnimationParameters(
                    0f,
                    1f,
                )
            )

        }

        currentPopup?.transitionDefinition.also {
            it?.outAnimation = animationFactory.createAlphaAnimation(
                AlphaAnimationParameters(
                    1f,
                    0f
                )
            )
        }
    }

    private fun setupZoomInAnimation() {
        val animationFactory = Platform.UI.createAnimationFactory()

        currentPopup?.transitionDefinition.also {
            it?.inAnimation = animationFactory.createScaleAnimation(
                ZoomAnimationParameters(
                    toX = 1f,
                    toY = 1f
                )
            )
        }

        currentPopup?.transitionDefinition.also {
            it?.outAnimation = animationFactory.createScaleAnimation(
                ZoomAnimationParameters(
                    1f,
                    1f
                )
            )
        }
    }

    /**
     * The same offsets are used for the enter and the exit translation.
     */
    private fun setupTransitionAnimation(
        inDX: Float,
        inDY: Float,
    ) {
        val animationFactory = Platform.UI.createAnimationFactory()

        currentPopup?.transitionDefinition.also {
            it?.inAnimation = animationFactory.createTranslateAnimation(
                TranslateAnimationParameters(
                    inDX,
                    inDY
                )
            )
        }

        currentPopup?.transitionDefinition.also {
            it?.outAnimation = animationFactory.createTranslateAnimation(
                TranslateAnimationParameters(
                    toX = inDX,
                    toY = inDY
                )
            )
        }
    }

    /**
     * A null presenter closes any popup; otherwise only a matching current popup is closed.
     * currentPopup is cleared before the exit runs, so later calls see no popup.
     */
    fun close(popupPresenter: PlaylistItemPresenter<*>?) {
        val closingPopup = currentPopup
        if (closingPopup != null) {
            if (popupPresenter == null || popupPresenter == closingPopup.itemPresenter) {
                currentPopup = null
                closePopup(closingPopup)
            }
        }
    }

    fun updateScreenSize() {
        val popupConf = currentPopup?.popupConf
        val screenPresenter = currentPopup?.screenPlayerPresenter
        if (popupConf?.position != null && screenPresenter != null) {
            val rectConverted =
                convertToPixelsRect(popupConf.position, screenPresenter)
            updatePopupSize(rectConverted)
            setupAnimation(rectConverted, screenPresenter, popupConf)
        }
    }

    /**
     * Positions and sizes the item presenter's view only, not the background. An ISizeable
     * presenter also gets the size truncated to Int, e.g. 959.6 becomes 959.
     */
    private fun updatePopupSize(rectConverted: Rect) {
        if (currentPopup != null) {
            val left = rectConverted.left
            val top = rectConverted.top
            val width = rectConverted.width
            val height = rectConverted.height
            val popupView = currentPopup!!.itemPresenter.presenterView
            popupView.setPosition(left, top)
            popupView.setDimensions(width, height)
            if (currentPopup!!.itemPresenter is ISizeable) {
                (currentPopup!!.itemPresenter as ISizeable).setSize(width.toInt(), height.toInt())
            }
        }
    }

    /**
     * Pixel rectangle given by origin and size, not by right and bottom edges.
     */
    data class Rect(
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float
    )

    /**
     * Each popup gets its own transition handler and definition, so the animations set for one
     * popup do not carry over to the next.
     */
    class PopupData(
        val itemPresenter: PlaylistItemPresenter<*>,
        val screenPlayerPresenter: ScreenPlayerPresenter,
        val popupConf: PopupConfig,
        val onAutoClose: Runnable, val backgroundView: IView
    ) {
        val transitionHandler: IPresenterTransition = Platform.UI.createPresenterTransition()
        val transitionDefinition: ITransitionDefinition = transitionHandler.createDefaultDefinition()
    }

    companion object {
        private const val SOUNDS = "sounds"

        private fun createItemPresenter(
            screenPlayer: ScreenPlayerPresenter,
            item: PlaylistItem<*>,
            popupBackground: IView
        ): PlaylistItemPresenter<*> {
            var presenter: PlaylistItemPresenter<*>
            // If creating the presenter or its view throws, an ErrorItemPresenter carrying the
            // exception message is used instead; that fallback call is not guarded.
            val itemView = try {
                presenter = screenPlayer.screenPresenter.createPresenter(item)
                presenter.createModelView(screenPlayer.presenterView, item)
            } catch (ex: Exception) {
                AppContext.logger().error(
                    PlaylistItemPopup::class.java,
                    "error creating view for ${item.type} ${item.logCreativeKey} item, creating error view",
                    ex
                )
                presenter = ErrorItemPresenter(
                    screenPlayer.screenPresenter,
                    ex.message
                )
                presenter.createModelView(screenPlayer.presenterView, item)
            }
            // The item stays transparent until the enter transition runs; the background view is
            // added to the player view before the item view.
            itemView.setAlpha(0f)
            screenPlayer.presenterView.addView(popupBackground)
            screenPlayer.presenterView.addView(itemView)
            return presenter
        }

        private fun closePopup(closingPopup: PopupData) {
            // Cancels the pending auto-close so it cannot fire after a manual close.
            closingPopup.screenPlayerPresenter.presenterView.removeCallbacks(closingPopup.onAutoClose)

            closingPopup.transitionHandler.reset()
            // While the player view is visible, the exit transition runs from the item to no
            // presenter and cleans up when it completes; otherwise cleanup runs immediately.
            if (closingPopup.screenPlayerPresenter.presenterView.isVisible) {
                closingPopup.transitionHandler.invoke(
                    closingPopup.screenPlayerPresenter.presenterView,
                    { _, _, _, _ ->
                        cleanup(closingPopup)
                    },
                    closingPopup.transitionDefinition, closingPopup.itemPresenter, null
                )
            } else {
                cleanup(closingPopup)
            }
        }

        /**
         * Stops any playing sounds, removes the background, then stops, detaches and destroys the
         * item presenter in that order.
         */
        private fun cleanup(closingPopup: PopupData) {
            closingPopup.screenPlayerPresenter.appContext.soundService?.stop()
            closingPopup.backgroundView.removeFromParent()

            closingPopup.itemPresenter.stop()
            closingPopup.itemPresenter.view?.removeFromParent()
            closingPopup.itemPresenter.destroy()
        }
    }
}
