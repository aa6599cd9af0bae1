/*
 * Implements IVideoPresenterView by passing calls on to one ExoVideoPresenterView and logging each
 * call with logTrace. Calls about lifecycle, volume, aspect ratio, scale and start time go
 * straight to the view. The transition hooks, root-scale updates and beforeStart only log. The
 * transition checks and isCreateAheadMode always return true, and the sync latency offset is
 * always zero.
 */
package com.evbetia.player.platform.impl.ui.view.video.expoplayer

import com.evbetia.player.platform.impl.ui.bridge.ViewBridge
import com.evbetia.player.ui.transition.TransitionType
import com.evbetia.player.ui.view.IVideoPresenterView
import com.evbetia.player.ui.view.ScaleAlignment
import java.io.File

class ExoVideoPresenterViewBridge(private val exoPlayerView: ExoVideoPresenterView) : ViewBridge(exoPlayerView),
    IVideoPresenterView {

    override fun getTimeLeftMilliseconds(): Int {
        // The Long remaining time is narrowed with toInt(), which keeps only the low 32 bits.
        val timeLeft = exoPlayerView.getTimeLeft().toInt()

        logTrace("getTimeLeftMilliseconds timeLeft:$timeLeft")

        return timeLeft
    }

    /**
     * Only stores the value; the view uses it when start() asks the play clock for a start delay.
     */
    override fun setTargetStartTime(syncClockTime: Long) {
        logTrace("setTargetStartTime syncClockTime:$syncClockTime")

        exoPlayerView.syncClockTime = syncClockTime
    }

    /**
     * Always zero: this presenter adds no latency to the sync timing.
     */
    override fun getSyncLatencyOffset(): Long {
        return 0
    }

    override fun setPlayListener(playerListener: IVideoPresenterView.IVideoPlayerListener) {
        exoPlayerView.playListener = playerListener
    }

    override fun init() {
        logTrace("init")

        exoPlayerView.init()
    }

    override fun suspend(renderCover: Boolean) {
        logTrace("suspend renderCover: $renderCover")

        exoPlayerView.suspend(renderCover)
    }

    override fun beforeStart() {
        logTrace("beforeStart")
    }

    override fun start() {
        logTrace("start")

        exoPlayerView.start()
    }

    override fun stop() {
        logTrace("stop")

        exoPlayerView.stop()
    }

    /**
     * Always true, so a transition to this view is never blocked.
     */
    override fun canTransitTo(): Boolean {
        logTrace("canTransitTo")

        return true
    }

    /**
     * Always true whatever renderCover is.
     */
    override fun canTransitFrom(renderCover: Boolean): Boolean {
        logTrace("canTransitFrom renderCover:$renderCover")

        return true
    }

    override fun beforeTransitionTo(transitionType: TransitionType) {
        logTrace("beforeTransitionTo transitionType:$transitionType")
    }

    override fun beforeTransitionFrom(transitionType: TransitionType) {
        logTrace("beforeTransitionFrom transitionType:$transitionType")
    }

    /**
     * Only logs; the surface size comes from the view's own measured size in applyAspectRatio().
     */
    override fun updateRootScale(
        unscaledWidth: Float,
        unscaledHeight: Float,
        rootScaleX: Float,
        rootScaleY: Float
    ) {
        logTrace("updateRootScale unscaledWidth:$unscaledWidth unscaledHeight:$unscaledHeight rootScaleX:$rootScaleX rootScaleY:$rootScaleY")
    }

    /**
     * Only logs, like updateRootScale.
     */
    override fun setRootScale(
        unscaledWidth: Float,
        unscaledHeight: Float,
        rootScaleX: Float,
        rootScaleY: Float
    ) {
        logTrace("setRootScale unscaledWidth:$unscaledWidth unscaledHeight:$unscaledHeight rootScaleX:$rootScaleX rootScaleY:$rootScaleY")
    }

    /**
     * Always true.
     */
    override fun isCreateAheadMode(): Boolean {
        logTrace("isCreateAheadMode")

        return true
    }

    /**
     * Only stores the flag; it takes effect the next time the view runs applyAspectRatio(), on
     * READY or on a scale change.
     */
    override fun setKeepAspectRatio(keepAspectRatio: Boolean) {
        logTrace("setKeepAspectRatio keepAspectRatio:$keepAspectRatio")

        exoPlayerView.keepAspectRatio = keepAspectRatio
    }

    override fun setVolume(volume: Float) {
        logTrace("setVolume volume:$volume")

        exoPlayerView.volume = volume
    }

    override fun setScaleType(scaleTypeX: ScaleAlignment, scaleTypeY: ScaleAlignment) {
        logTrace("setScaleType scaleTypeX:$scaleTypeX scaleTypeY:$scaleTypeY")

        // scaleTypeToGravity turns the two alignments into one gravity value; the view's init()
        // must have run first, since the params it changes are created there.
        exoPlayerView.setScaleGravity(scaleTypeToGravity(scaleTypeX, scaleTypeY))
    }

    override fun setLooping(isLooping: Boolean) {
        logTrace("setLooping isLooping:$isLooping")
        exoPlayerView.setLooping(isLooping)
    }

    /**
     * Returns the file the view was built with; init() loads this same file.
     */
    override fun getMedia(): File {
        logTrace("getMedia")

        return exoPlayerView.media
    }
}
