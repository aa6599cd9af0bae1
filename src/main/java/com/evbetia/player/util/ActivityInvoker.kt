/*
 * Launches activities for a result and routes each result back to the callback that started it,
 * keeping pending requests keyed by a generated integer request code. The simpler overloads reduce
 * their callbacks to the three-argument form. The host Activity must pass its own onActivityResult
 * arguments to the router. Codes come from one counter shared by all routers.
 */
package com.evbetia.player.util

import android.app.Activity
import android.content.Intent
import com.evbetia.player.app.conf.AppContext

interface ActivityInvoker {
    fun startActivityForResult(intent: Intent, requestId: String, callback: OnActivityResultCallback) =
        startActivityForResult(intent, requestId, callback::onActivityResult)
    fun startActivityForResult(intent: Intent, requestId: String, callback: (Int) -> Unit) =
        startActivityForResult(intent, requestId) { _,resultCode,_ -> callback(resultCode) }
    fun startActivityForResult(intent: Intent, requestId: String, callback: (String, Int, data: Intent?) -> Unit)
    class ActivityCallbackRouter (val activity: Activity):ActivityInvoker {
        private val requestByCode = mutableMapOf<Int,Companion.ActivityInvokeRequest>()
        private val requestById = mutableMapOf<String,Companion.ActivityInvokeRequest>()
        override fun startActivityForResult(intent: Intent, requestId: String, callback: (String, Int, Intent?) -> Unit) {
            removeRequest(requestId)
            // The post-increment hands out the current value, so the first request gets 500000000
            // and the next 500000001.
            val request = ActivityInvokeRequest(requestId, codeSeq++, intent, callback)
            AppContext.logger().trace(this, "startActivityForResult $request")
            try {
                activity.startActivityForResult(intent, request.code)
            } catch (e:Throwable) {
                AppContext.logger().trace(this, "startActivityForResult has failed $request $e")
                throw e
            }
            // The request is recorded only after the launch succeeds, so a launch that throws
            // leaves no pending entry behind.
            requestByCode[request.code] = request
        }
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?):Boolean {
            // A code not started here returns false so the host can handle the result itself; a
            // matched code is removed before its callback runs, so a repeated result is ignored.
            val request = removeRequest(requestCode) ?: return false
            AppContext.logger().trace(this, "onActivityResult $request")
            request.callback.invoke(request.id, resultCode, data)
            return true
        }
        fun removeRequest(requestCode: Int):Companion.ActivityInvokeRequest? {
            val request = requestByCode[requestCode] ?: return null
            requestById.remove(request.id)
            requestByCode.remove(request.code)
            return request
        }
        fun removeRequest(requestId: String):Companion.ActivityInvokeRequest? {
            val request = requestById[requestId] ?: return null
            return removeRequest(request.code)
        }
    }
    companion object {
        // shared source of request codes for startActivityForResult
        private var codeSeq = 500_000_000
        data class ActivityInvokeRequest(val id:String, val code:Int, val intent: Intent, val callback: (String,Int,Intent?) -> Unit)
    }
}
