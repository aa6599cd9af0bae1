/*
 * Runs a fixed list of app-wide verifiers, together with any the caller passes, to find features
 * that are ON without their permission. verifyAll checks once at once and returns if nothing
 * fails. Otherwise it waits on the main thread, for up to verifyMaxDelayMs, for the failures to
 * clear. It then checks again and shows one red system message naming every feature still failing.
 */
package com.evbetia.player.util.permissions.verifier

import android.content.Context
import android.graphics.Color

import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.conf.waitOnUiUntil
import com.evbetia.player.util.permissions.AutoStartPermissionHandler
import com.evbetia.player.util.permissions.RestartOnInactivityPermissionHandler

import java.util.TreeSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppPermissionVerifiers {

    companion object {
        @JvmStatic
        val verifyMaxDelayMs = 500
        // list of general App permission verifiers
        private val verifiers: List<PermissionVerifier> = listOf(
            AutoStartPermissionHandler.verifier,
            RestartOnInactivityPermissionHandler.verifier,
        )

        /**
         *  Checks that every enabled feature has its permissions; if some do not, waits on UI for a short while
         *  and then reports the features that still lack their permissions
         */
        @JvmStatic
        fun verifyAll(context: Context, appContext: IAppContext, vararg addVerifiers: PermissionVerifier) {
            // Each call reruns every verifier, which may also switch failing features off; the
            // same lambda is both the immediate check and the wait condition.
            val noFailedFeatures: () -> Boolean = { getFailedCaptions(context, appContext, *addVerifiers).isEmpty() }
            if (noFailedFeatures())
                return
            // The wait, the recheck and the message run on the main dispatcher, so verifyAll
            // itself returns without waiting.
            CoroutineScope(Dispatchers.Main).launch {
                appContext.waitOnUiUntil(noFailedFeatures, verifyMaxDelayMs)
                val failedFeatures = getFailedCaptions(context, appContext, *addVerifiers)
                if (failedFeatures.isNotEmpty()) {
                    // One failure gives "'A' was ON but lacks the required permissions, please
                    // re-toggle"; two give "'A', 'B' were ON but lack ...".
                    val isSingle = failedFeatures.size == 1
                    appContext.displaySystemMessage(
                        null,
                        failedFeatures.joinToString(", ") + " " +
                                (if (isSingle) "was" else "were") + " ON but lack" + (if (isSingle) "s" else "") + " the required permissions, please re-toggle",
                        Color.RED
                    )
                }
            }
        }

        /**
         * Captions are quoted and gathered in a TreeSet, so the list is sorted and duplicates
         * collapse; for example, two verifiers both reporting X yield a single 'X'. Null or blank
         * results are skipped.
         */
        fun getFailedCaptions(context: Context, appContext: IAppContext, vararg addVerifiers: PermissionVerifier): Collection<String> {
            // collect not granted features captions
            return (verifiers + addVerifiers).fold(TreeSet<String>()) { acc, v ->
                val verifyCaption = v.verify(context, appContext)
                if (!verifyCaption.isNullOrBlank())
                    acc += "'$verifyCaption'"
                acc
            }
        }

    }
}
