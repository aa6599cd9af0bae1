/*
 * Plays a list of audio files one after another, one Android MediaPlayer per file. Each existing,
 * readable path gets a player with its data source set, and that player is appended to mediaQueue;
 * missing or unreadable files go to onError and the log. playNext moves the head of the queue into
 * currentPlayer, prepares it asynchronously, starts it once prepared, and on completion releases
 * it and moves on to the next. A non-null currentPlayer means playback is running, so a new call
 * only adds to the queue. stop releases everything and clears that state.
 */
package com.evbetia.player.app.services.sound

import android.media.MediaPlayer
import com.evbetia.player.app.service.sound.ISoundService
import com.evbetia.player.model.base.Loggable
import java.io.File
import java.io.IOException
import kotlin.collections.ArrayDeque

class SoundServiceMediaPlayer : Loggable(), ISoundService {
    var mediaQueue: ArrayDeque<MediaPlayer> = ArrayDeque()
    private var currentPlayer: MediaPlayer? = null

    override fun stop() {
        // Stop and release are wrapped separately, so an exception from stop does not skip
        // release.
        mediaQueue.forEach { runSafe(it::stop); runSafe(it::release) }
        mediaQueue.clear()
        currentPlayer?.let { runSafe(it::stop); runSafe(it::release) }
        // Clearing this lets the next playSoundFilesSequentially call start playback at once.
        currentPlayer = null
    }

    /**
     * setDataSource runs outside runSafe, so its IOException reaches the caller; files after the
     * failing one are then not queued, and playNext is not reached.
     */
    @Throws(IOException::class)
    override fun playSoundFilesSequentially(
        files: List<String>?,
        onError: (String) -> Unit
    ) {
        // With a null list nothing is queued, but playNext still runs for any players already
        // waiting, unless a player is already playing.
        files?.let {
            files.forEach { filepath ->
                logInfo("Added file : $filepath to the sound queue")
                val mediaPlayer = MediaPlayer()
                val file = File(filepath)
                if (file.exists()) {
                    if (file.canRead()) {
                        mediaPlayer.setDataSource(filepath)
                        mediaQueue.add(mediaPlayer)
                    } else {
                        onError("No permission to read file $file").also { logError("No permission to read file $file") }
                    }
                } else {
                    onError("File $file doesn't exist").also { logError("File $file doesn't exist") }
                }
            }
        }
        // While a player is active, its completion chain picks up the newly queued players
        // instead.
        if (currentPlayer == null) playNext()
    }

    private fun playNext() {
        // Cleared first so an empty queue leaves no current player, letting a later call restart
        // playback.
        currentPlayer = null
        if (!mediaQueue.isEmpty()) {
            val mediaPlayer = mediaQueue.removeFirst()
            currentPlayer = mediaPlayer
            runSafe {
                // Start waits for the prepared callback, because prepareAsync returns before the
                // player is ready.
                mediaPlayer.setOnPreparedListener { runSafe(mediaPlayer::start) }
                mediaPlayer.prepareAsync()
                // Each completion releases its own player and pulls the next from the head, which
                // keeps queue order.
                mediaPlayer.setOnCompletionListener {
                    runSafe {
                        mediaPlayer.release()
                        playNext()
                    }
                }
            }
        }
    }

    private fun runSafe(action: () -> Unit) {
        try {
            action.invoke()
        } catch (e: Exception) {
            logError("Failed invocation", e)
        }
    }
}
