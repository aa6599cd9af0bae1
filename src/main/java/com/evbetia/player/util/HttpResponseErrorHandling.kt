/*
 * Logs a network exception with an optional prefix, leaving out the stack trace for timeouts and
 * unknown hosts but including it for every other exception.
 */
package com.evbetia.player.util

import com.evbetia.player.app.conf.AppContext
import java.net.SocketTimeoutException
import java.net.UnknownHostException

fun logResponseException(e: Exception, reporter: Any, msg: String = "") {
    run { "$msg Exception: ${e.javaClass.simpleName} ${e.message}"}.also {
        if (e is SocketTimeoutException || e is UnknownHostException) {
            AppContext.logger().error(reporter, it)
        }
        else {
            AppContext.logger().error(reporter, it, e)
        }
    }
}
