/*
 * Opens another installed app by package name, copies key/value extras into its launch intent and
 * starts it from the current player. A null name, a failed lookup, a missing launch intent or a
 * missing current player is logged and returns without throwing.
 */
package com.evbetia.player.util

import android.content.Intent
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationAdditParamsModel

object ExternalApplicationUtil {
    const val TAG = "ExternalApplicationUtil"

    fun openExternalApplication(applicationName:String?, additionalParams: List<TouchOpenApplicationAdditParamsModel>?) {
        applicationName ?: run {
            AppContext.logger().error(TAG, "openExternalApplication error: applicationName is null")
            return
        }
        var intent: Intent? = null
        val androidAppContext = AndroidAppContext.getInstance()
        try {
            // A package with no launchable activity yields null, and a thrown exception also
            // leaves the intent null, so both cases reach the intent-is-null log below.
            intent = androidAppContext.context.packageManager.getLaunchIntentForPackage(applicationName)
        } catch (exception: Exception) {
            AppContext.logger().error(TAG, "openExternalApplication $applicationName: $exception")
        }

        if (intent != null) {
            putParamsToIntent(additionalParams, intent)
            if (androidAppContext.currentPlayer != null) {
                androidAppContext.currentPlayer!!.startActivity(intent)
            }
            else {
                AppContext.logger().error(TAG, "openExternalApplication $applicationName: currentPlayer is null")
            }
        }
        else {
            AppContext.logger().error(TAG, "openExternalApplication $applicationName: intent is null")
        }
    }

    fun putParamsToIntent(additionalParams: List<TouchOpenApplicationAdditParamsModel>?, intent:Intent) {
        // A null or empty list adds no extras, and the not-null assertion below depends on this
        // check; a repeated key overwrites the earlier value.
        if (!CollectionsUtil.isEmpty(additionalParams)) {
            for (model in additionalParams!!) {
                intent.putExtra(model.key, model.value)
            }
        }
    }
}
