/*
 * Plays a video file through an ExoPlayer instance that renders into this SurfaceView, and reports
 * ExoPlayer's states to the MediaPlayer-style listeners inherited from the base class.
 * setVideoPath queues the media item, binds the player to the view and starts asynchronous
 * preparation. STATE_READY then fires the prepared listener and fixes the surface buffer to the
 * video's size. start plays after posMonitorDelay milliseconds unless a later start or pause has
 * changed startToken in the meantime, and while paused, onDraw paints the cover bitmap or the
 * transition drawable. stopPlayback releases the player for good.
 */
package com.evbetia.player.platform.impl.ui.view.video.expoplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder

import androidx.annotation.OptIn
import androidx.compose.runtime.internal.StabilityInferred
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

import com.evbetia.player.platform.impl.ui.view.video.BaseVideoPayerView

import java.io.File

@StabilityInferred(parameters = 0)
class ExoVideoPlayerView(private val context: Context) : BaseVideoPayerView(context) {
    private var mUri: Uri? = null
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()

    private val mediaPlayerHack = MediaPlayer()

    private var isLooping = false
    private var paused = false
    /**
     * Generation counter shared by start and pause: each call increments it, and a delayed play
     * runs only if no newer call has happened since it was posted.
     */
    private var startToken = 0

    /**
     * surfaceCreated turns drawing on, because a SurfaceView skips onDraw by default.
     */
    private val mShSurfaceCallback: SurfaceHolder.Callback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            setWillNotDraw(false)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // so far not used
        }

        // On destruction the callback removes itself and releases the holder's Surface, so it gets
        // no events for any later surface of this holder.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            holder.removeCallback(this)
            holder.surface.release()
        }
    }

    init {
        // READY reports preparation and sizes the surface, and ENDED reports completion; other
        // states are ignored.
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
                mOnErrorListener?.onError(mediaPlayerHack, error.errorCode, 0)
            }


        })
        // Registering here lets the very first surface creation turn drawing on.
        holder.addCallback(mShSurfaceCallback)
    }

    /**
     * Called on STATE_READY. For a 1920x1080 format, the holder's buffer is fixed at 1920x1080 and
     * the compositor scales it to the view before layout is requested. A missing format gives 0
     * and skips both steps.
     */
    @OptIn(UnstableApi::class)
    fun applyVideoSize() {
        mVideoWidth = exoPlayer.videoFormat?.width ?: 0
        mVideoHeight = exoPlayer.videoFormat?.height ?: 0
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            holder.setFixedSize(mVideoWidth, mVideoHeight)
            requestLayout()
        }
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

    @Suppress("KDocUnresolvedReference")
    fun openVideo() {
        if (isTrace) {
            logTrace("openVideo")
        }
        // ExoPlayer follows this view's holder and attaches whenever its surface exists; prepare
        // only starts loading, and readiness comes back through the listener.
        exoPlayer.setVideoSurfaceView(this)
        exoPlayer.prepare()
        setWillNotDraw(false)
    }

    override fun setLooping(looping: Boolean) {
        isLooping = looping
        // REPEAT_MODE_ALL replays the single media item instead of ending.
        exoPlayer.repeatMode = if (looping) {
            Player.REPEAT_MODE_ALL
        } else {
            Player.REPEAT_MODE_OFF
        }
    }

    override fun setMonitorParams(videoTransitionCompAuto: Boolean, videoTransitionCompDelay: Int, videoTransitionCompCount: Int) {
        // Only the delay is kept; it becomes the wait before start actually plays.
        posMonitorDelay = videoTransitionCompDelay
    }

    override fun setVolume(volume: Float) {
        exoPlayer.volume = volume
    }

    override fun stopPlayback() {
        logTrace("stopPlayback")
        exoPlayer.stop()
        // A released ExoPlayer cannot be prepared again, so this view cannot play afterwards.
        exoPlayer.release()
    }

    override fun pause() {
        logTrace("pause")
        exoPlayer.pause()
        paused = true
        // Bumping the token cancels any play still waiting from an earlier start.
        startToken++
    }

    override fun start() {
        logTrace("start")
        visibility = VISIBLE
        // Example: start takes token 5. If pause runs within the delay, startToken becomes 6, and
        // the posted block sees that 5 is not 6 and returns. A second start likewise drops the
        // first start's block.
        val token = ++startToken
        postDelayed({
            if (token != startToken) return@postDelayed
            logTrace("start play")
            exoPlayer.play()
            if (onCoverRemoveListener != null) {
                // The cover listener is told right after play is requested, so whatever hides the
                // video can be removed.
                onCoverRemoveListener!!.onCoverRemove(this@ExoVideoPlayerView)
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

    /**
     * Draws only while paused: an unrecycled cover bitmap is stretched over the whole view,
     * otherwise the transition drawable draws itself. During playback nothing is painted here.
     */
    override fun onDraw(canvas: Canvas) {
        // The properties are copied into locals so the null and recycle checks still hold for the
        // drawing below.
        val coverBitmap = coverBitmap
        val transitionDrawable = transitionDrawable
        if (coverBitmap != null && !coverBitmap.isRecycled && paused) {
            // The indexed-set syntax calls Rect.set(left, top, right, bottom), mapping the whole
            // bitmap onto the whole view, so the aspect ratio is not kept.
            coverSrcRect[0, 0, coverBitmap.width] = coverBitmap.height
            coverDstRect[0, 0, width] = height
            // Filtering, dithering and anti-aliasing smooth the scaled bitmap.
            coverPaint.isFilterBitmap = true
            coverPaint.isDither = true
            coverPaint.isAntiAlias = true
            canvas.drawBitmap(coverBitmap, coverSrcRect, coverDstRect, coverPaint)
        } else if (paused && transitionDrawable != null) {
            transitionDrawable.draw(canvas)
        }
    }

    /**
     * These objects are reused on every draw rather than allocated inside onDraw.
     */
    private var coverSrcRect = Rect()
    private var coverDstRect = Rect()
    private var coverPaint = Paint()

}
