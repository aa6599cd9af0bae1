/*
 * Plays one local video file in a full-size frame through an ExoPlayer drawing onto a SurfaceView.
 * Callers must call init() first: it adds the surface, loads the file, attaches a player listener
 * and prepares the player. That listener sends error, ready and end events to playListener, and
 * fits the surface to the video size once the player is ready. start() then plays after the delay
 * the shared play clock computes from syncClockTime, and clear() releases the player.
 */
package com.evbetia.player.platform.impl.ui.view.video.expoplayer

import android.content.Context
import android.graphics.Point
import android.view.Display
import android.view.Gravity
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.ui.view.IVideoPresenterView
import com.evbetia.player.util.TimeCounter
import java.io.File
import kotlin.math.roundToInt

class ExoVideoPresenterView(private val context: Context, val media: File) : FrameLayout(context) {

    /**
     * The bridge holds this view; other code reaches it through videoViewBridge.
     */
    private val viewBridge: ExoVideoPresenterViewBridge = ExoVideoPresenterViewBridge(this)

    val videoViewBridge: ExoVideoPresenterViewBridge
        get() = viewBridge

    /**
     * Built once for each view and released in clear(), so one view can play its media only until
     * it is cleared.
     */
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()

    var playListener: IVideoPresenterView.IVideoPlayerListener? = null

    var surfaceView: SurfaceView = SurfaceView(context)
    /**
     * Assigned only in init(), so setScaleGravity() before init() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var surfaceViewLayoutParams: LayoutParams
    /**
     * Kept so that calling init() again removes the old listener before adding a new one, and no
     * event is sent twice.
     */
    private var playerListener: Player.Listener? = null

    /**
     * Target start time, set through the bridge's setTargetStartTime() and read only when start()
     * computes its delay.
     */
    var syncClockTime: Long = 0
    var volume: Float = 0.0f
        set(value) {
            // The player gets the volume before the field stores it.
            exoPlayer.volume = value
            field = value
        }
    var keepAspectRatio: Boolean = true

    init {
        val layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setLayoutParams(layoutParams)
    }

    fun setLooping(isLooping:Boolean){

    }

    // Timer
    var playCounter: TimeCounter = TimeCounter(1000L)

    /**
     * Steps run in this order: clear the frame, add the surface, set media and surface, swap the
     * listener, then prepare.
     */
    fun init() {
        // Remove previous views from the layout
        removeAllViews()

        surfaceViewLayoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        surfaceViewLayoutParams.gravity = Gravity.CENTER
        addView(surfaceView, surfaceViewLayoutParams)

        exoPlayer.setMediaItem(MediaItem.fromUri(media.absolutePath))
        exoPlayer.setVideoSurfaceView(surfaceView)
        // Without this, each call to init() would leave one more listener on the same player.
        playerListener?.let { exoPlayer.removeListener(it) }
        playerListener = object : Player.Listener{
            override fun onPlayerError(error: PlaybackException) {
                playListener?.onPlayError(
                    error.errorCodeName,
                    error.errorCode,
                    0
                )
            }

            override fun onEvents(player: Player, events: Player.Events) {
                AppContext.logger().trace(ExoVideoPresenterView::class.java.simpleName, "onEvents: $events")
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY){
                    playListener?.onPrepared()
                    // Sizing waits for READY because applyAspectRatio reads exoPlayer.videoFormat,
                    // which is normally set from here on.
                    applyAspectRatio()
                }

                if (playbackState == Player.STATE_ENDED){
                    playListener?.onPlayEnd(playCounter)
                }

                AppContext.logger()
                    .trace(ExoVideoPresenterView::class.java.simpleName, "onPlaybackStateChanged: $playbackState")
            }
        }
        // Not null here, because it was assigned just above.
        exoPlayer.addListener(playerListener!!)


        // Loading runs asynchronously; the listener gets STATE_READY later, and that triggers
        // onPrepared and the sizing.
        exoPlayer.prepare()
    }

    private fun computeStartDelay(): Long {
        return AppContext.getInstance().getPlayClock().computeStartDelay(syncClockTime, this)
    }

    /**
     * Remaining time in milliseconds: total duration minus the current position.
     */
    fun getTimeLeft(): Long = exoPlayer.duration - exoPlayer.currentPosition

    fun start() {
        setBackgroundColor(0x00FF0000) // Fully transparent background
        val startDelay = computeStartDelay()

        // A zero delay plays at once; any other value posts startPlay on this view's message
        // queue.
        if (startDelay != 0L) {
            postDelayed(
                {
                    startPlay()
                },
                startDelay
            )
        } else {
            startPlay()
        }
    }

    private fun startPlay() {
        exoPlayer.play()
        playListener?.onPlayStarting(100, 200)
    }

    fun stop() {
        exoPlayer.stop()
    }

    /**
     * The surface is removed and the player released, so after this the same instance cannot be
     * prepared or played again.
     */
    fun clear() {
        removeAllViews()
        exoPlayer.release()
        playListener?.onSuspended()
    }

    fun suspend(renderCover: Boolean){
        // renderCover is not used; suspending always clears.
        clear()
    }

    fun setScaleGravity(scaleTypeToGravity: Int) {
        // Changes the stored params object in place; applyAspectRatio() then asks for a new
        // layout.
        surfaceViewLayoutParams.gravity = scaleTypeToGravity

        applyAspectRatio()
    }

    // Fits the surface to the video's aspect ratio inside this view
    private fun applyAspectRatio() {
        if (keepAspectRatio) {
            val displayManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Nothing changes until the player knows the video format.
            val videoFormat = exoPlayer.videoFormat ?: return
            val videoRatio = videoFormat.width.toFloat() / videoFormat.height
            val display: Display = displayManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            // Width and height come from this view's last measure pass.
            val viewRatio = measuredWidth.toFloat() / measuredHeight
            // Example: in an 800x800 view, a 1280x720 video (ratio 1.78 ≥ 1.0) gets height
            // 800/1.78 = 450, and a 720x1280 video (ratio 0.5625 < 1.0) gets width 800*0.5625 =
            // 450; the other dimension stays MATCH_PARENT.
            if (videoRatio < viewRatio) {
                surfaceViewLayoutParams.width = (measuredHeight * videoRatio).roundToInt()
            } else {
                surfaceViewLayoutParams.height = (measuredWidth / videoRatio).roundToInt()
            }
            surfaceView.requestLayout()
        }
    }
}
