/*
 * Failures may be thrown as IOException or passed to onError as text.
 */
package com.evbetia.player.app.service.sound

/** Plays sound files, one after the other. */
interface ISoundService {
    @Throws(java.io.IOException::class)
    fun playSoundFilesSequentially(files: List<String>?, onError: (String) -> Unit)
    fun stop()
}
