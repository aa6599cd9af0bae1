/*
 * Base for server responses carrying a result status and an optional message.
 */
package com.evbetia.player.app.service.user.dto

import com.google.gson.annotations.Expose
import java.util.Locale

open class ResultEntity {
    @Expose
    var message: String? = null

    @Expose
    var result: String? = null

    /**
     * Case-insensitive, so "ok" also counts as success.
     */
    val isSuccessfull: Boolean
        get() = result != null && "OK" == result!!.uppercase(Locale.getDefault())

    /**
     * For example, "Failed" with message "bad" gives "Failed  (bad)".
     */
    fun getMessage(prefixMessage: String): String {
        return (prefixMessage
                + "  "
                + if (message != null) "($message)" else "")
    }
}
