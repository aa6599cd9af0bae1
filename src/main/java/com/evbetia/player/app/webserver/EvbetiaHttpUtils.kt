package com.evbetia.player.app.webserver

import com.evbetia.player.app.conf.AppContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets

object EvbetiaHttpUtils {
    private const val TAG = "EvbetiaHttpUtils"
    private const val BUFFER_SIZE = 8 * 1024

    @Throws(IOException::class)
    private fun readAllBytesCompat(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(BUFFER_SIZE)
        var read: Int
        while (input.read(buffer).also { read = it } != -1) {
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /**
     * Try to extract the request body as bytes.
     * - Uses NanoHTTPD parseBody first (may yield a string body or a temp file).
     * - Falls back to reading the raw input stream (Content-Length or till EOF).
     * Never throws; returns empty array on failure.
     */
    @JvmStatic
    fun extractBodyBytes(session: NanoHTTPD.IHTTPSession): ByteArray {
        // 1) Attempt NanoHTTPD's parser (may populate "postData" or "content")
        val files = HashMap<String, String>()
        // parseBody fills files as a side effect; a failure still leaves the raw stream fallback.
        try { session.parseBody(files) } catch (t: Throwable) {
            // Not fatal to proceed to stream fallback
            AppContext.logger().warn(TAG, "parseBody failed, will attempt raw stream read", t)
        }

        // 1a) string body
        files["postData"]?.let { s ->
            return s.toByteArray(StandardCharsets.UTF_8)
        }
        // 1b) binary body backed by a temp file
        files["content"]?.let { tmpPath ->
            try { return File(tmpPath).readBytes() } catch (t: Throwable) {
                AppContext.logger().warn(TAG, "Failed reading temp content file: $tmpPath", t)
            }
        }

        // 2) Fallback: read directly from InputStream (Content-Length aware)
        return try {
            // A missing or non-numeric length becomes 0, which switches to reading until EOF.
            val cl = session.headers.getOrDefault("content-length", "0")!!.toIntOrNull() ?: 0
            if (cl > 0) {
                // Initial capacity is capped so a large claimed length does not preallocate that
                // much.
                val out = ByteArrayOutputStream(minOf(cl, BUFFER_SIZE))
                val buffer = ByteArray(BUFFER_SIZE)
                var remaining = cl
                while (remaining > 0) {
                    // Reads no more than the declared length; the stream may not end after the
                    // body.
                    val r = session.inputStream.read(buffer, 0, minOf(buffer.size, remaining))
                    // If the stream ends early, the bytes read so far are returned, shorter than
                    // cl.
                    if (r == -1) break
                    out.write(buffer, 0, r)
                    remaining -= r
                }
                return out.toByteArray()
            } else {
                try {
                    readAllBytesCompat(session.inputStream)
                } catch (t2: Throwable) {
                    // This read failure yields an empty body without logging.
                    ByteArray(0)
                }
            }
        } catch (t: Throwable) {
            AppContext.logger().warn(TAG, "Failed extracting body bytes", t)
            ByteArray(0)
        }
    }
}
