/*
 * Plays a video file through an ExoPlayer instance that renders into this TextureView, and reports
 * ExoPlayer's state changes to the MediaPlayer-style listeners of the base class. A caller first
 * passes the path to setVideoPath, which queues the media item, binds the player to this view and
 * starts asynchronous preparation. When the player reaches STATE_READY, the prepared listener
 * fires and the video size is copied into the base-class fields that drive layout. start then
 * waits posMonitorDelay milliseconds before playing, and stopPlayback releases the player, after
 * which this instance cannot play again.
 */
package com.evbetia.player.platform.impl.ui.view.video.expoplayer

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface

import androidx.annotation.OptIn
import androidx.compose.runtime.internal.StabilityInferred
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

import com.evbetia.player.platform.impl.ui.view.video.BaseVideoPlayerTextureView

import java.io.File

@StabilityInferred(parameters = 0)
class ExoVideoPlayerTextureView(private val context: Context) : BaseVideoPlayerTextureView(context) {
    private var mUri: Uri? = null
    /**
     * One player serves the whole life of the view; it is built eagerly so the listener in init
     * can attach to it.
     */
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()
    /**
     * This object is never prepared or played here; it only fills the MediaPlayer argument of the
     * base-class listener callbacks.
     */
    private val mediaPlayerHack = MediaPlayer()

    private var isLooping = false
    private var paused = false

    init {
        // READY reports preparation and refreshes the video size, and ENDED reports completion;
        // idle and buffering states are ignored.
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                logTrace("onPlaybackStateChanged $playbackState")
                when (playbackState) {
                    Player.STATE_READY -> {
                        mOnPreparedListener?.onPrepared(mediaPlayerHack)
                        applyVideoSize()
                    }

                    Player.STATE_ENDED -> {
                        mOnCompletionListener?.onCompletion(mediaPlayerHack)
                    }

                    else -> Unit
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                logger.error(this, "onPlayerError ${error.errorCode}", error)
                // ExoPlayer's error code is passed as the "what" value, and the extra value is
                // always 0.
                mOnErrorListener?.onError(mediaPlayerHack, error.errorCode, 0)
            }


        })
    }

    /**
     * Reads the frame size from the current video format and uses 0 while no format is known.
     * Layout is requested only when both sides are nonzero.
     */
    @OptIn(UnstableApi::class)
    private fun applyVideoSize() {
        mVideoWidth = exoPlayer.videoFormat?.width ?: 0
        mVideoHeight = exoPlayer.videoFormat?.height ?: 0
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            requestLayout()
        }
    }

    /**
     * Z-order requests are accepted and ignored, because a TextureView is composited inside the
     * normal view hierarchy.
     */
    override fun setZOrderOnTop(zOrderOnTop: Boolean) {
        // no-op
    }

    override fun setZOrderMediaOverlay(zOrderMediaOverlay: Boolean) {
        // no-op
    }

    override fun setVideoPath(absolutePath: String) {
        mUri = Uri.parse(absolutePath)
        if (mUri != null) {
            // For example, "/storage/media/clip.mp4" sets logName to "clip.mp4".
            logName = mUri?.path?.let { File(it).name }
        }
        val mediaItem: MediaItem = MediaItem.fromUri(absolutePath)
        exoPlayer.setMediaItem(mediaItem)
        openVideo()
        requestLayout()
        invalidate()
    }

    private fun openVideo() {
        if (isTrace) {
            logTrace("openVideo")
        }
        exoPlayer.setVideoTextureView(this)
        // prepare returns at once; readiness arrives later through onPlaybackStateChanged, which
        // then applies the video size.
        exoPlayer.prepare()
        setWillNotDraw(false)
    }

    override fun setLooping(looping: Boolean) {
        isLooping = looping
        // REPEAT_MODE_ALL replays the single media item instead of letting the player end.
        exoPlayer.repeatMode = if (looping) {
            Player.REPEAT_MODE_ALL
        } else {
            Player.REPEAT_MODE_OFF
        }
    }

    override fun setMonitorParams(videoTransitionCompAuto: Boolean, videoTransitionCompDelay: Int, videoTransitionCompCount: Int) {
        // Only the delay is kept; it becomes the wait between start and actual playback.
        posMonitorDelay = videoTransitionCompDelay
    }

    override fun setVolume(volume: Float) {
        exoPlayer.volume = volume
    }

    override fun stopPlayback() {
        logTrace("stopPlayback")
        exoPlayer.stop()
        // A released ExoPlayer cannot be prepared again, so further playback needs a new view.
        exoPlayer.release()
    }

    override fun pause() {
        logTrace("pause")
        exoPlayer.pause()
        paused = true
    }

    override fun start() {
        logTrace("start")
        visibility = VISIBLE
        // Visibility changes at once, but playback begins only after posMonitorDelay ms; with 300,
        // play and cover removal happen 300 ms after start.
        postDelayed({
            logTrace("start play")
            exoPlayer.play()
            if (onCoverRemoveListener != null) {
                // The cover listener is told right after play is requested, so whatever hides the
                // view can be removed.
                onCoverRemoveListener!!.onCoverRemove(this@ExoVideoPlayerTextureView)
            }
            paused = false
        }, posMonitorDelay.toLong())
    }

    override fun rewind() {
        if (isTrace) {
            logTrace("rewind")
        }
        // Restarts from the beginning and resumes playback even if the player was paused.
        exoPlayer.seekTo(0)
        exoPlayer.play()
    }

    override fun getTimeLeftMilliseconds(): Int {
        // Returns 0 whenever the player is not playing, including while paused. Otherwise a
        // duration of 10000 and a position of 7500 give 2500.
        return if (exoPlayer.isPlaying) {
            val duration = exoPlayer.duration
            val position = exoPlayer.currentPosition
            logTrace("leftDuration: $duration - $position")
            (duration - position).toInt()
        } else {
            0
        }
    }

    override fun getCurrentPosition(): Int {
        return exoPlayer.currentPosition.toInt()
    }

    private var coverSrcRect = Rect()
    private var coverDstRect = Rect()
    private var coverPaint = Paint()

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        exoPlayer.setVideoSurface(Surface(surface))
        TODO("Not yet implemented")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        TODO("Not yet implemented")
    }
}
