/*
 * Cuts the URL as plain text, not as a parsed URI, to get the extension.
 */
package com.evbetia.player.util

/**
 * The extension of the last path segment of the url, without query or fragment, e.g. "mp4" for
 * "http://host/a/video.mp4?x=1"; "" when the segment has none.
 */
fun getFileExtension(url: String): String {
    var path = url.substringBefore('#').substringBefore('?')
    path = path.substringAfterLast('/')
    val dot = path.lastIndexOf('.')
    // "x.tar.gz" gives "gz"; "file." gives "".
    return if (dot >= 0 && dot < path.length - 1) path.substring(dot + 1) else ""
}
