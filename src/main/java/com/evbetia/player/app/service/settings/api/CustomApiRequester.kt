/*
 * Polls one configured HTTP endpoint on a schedule and forwards the response only when its JSON
 * body differs from the last one seen. start schedules a Timer task that calls performRequest. The
 * asynchronous callback compares each body with previousResponseBody. It hands a changed body to
 * resultCallback and may then store it and raise the configured event. stop clears the remembered
 * body and cancels the timer.
 */
package com.evbetia.player.app.service.settings.api

import com.google.gson.JsonObject
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.model.retrofit.Retrofit
import java.util.Timer
import java.util.TimerTask
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomApiRequester (
    private val customApiRequestModel: CustomApiSettingModel,
    private val resultCallback: (propertyName: String, result: JsonObject) -> Unit
) : KoinComponent  {

    private val timer = Timer()
    private val logger: ILogger = AppContext.logger()

    private val eventsHandler: EventsHandler by inject()
    private var previousResponseBody: JsonObject? = null

    /**
     * Shared by every request this instance sends. JsonObject equality compares content, so a
     * re-fetched identical body is ignored.
     */
    private val callback = object : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            val body = response.body()
            // A null body, as Retrofit returns for an unsuccessful response, is skipped and leaves
            // the remembered body unchanged.
            if (body != null && body != previousResponseBody) {
                previousResponseBody = body
                logger.trace(
                    TAG,
                    "Response changed. $customApiRequestModel response code: ${response.code()}; response body: $body; raw response: ${response.raw()}"
                )
                // A null propertyKey is passed on as an empty string, and sendEvent runs only
                // after the result callback returns.
                resultCallback.invoke(customApiRequestModel.propertyKey.orEmpty(), body)
                sendEvent(body)
            }
        }

        // Failures are only logged, so previousResponseBody stays as it was and a later success
        // with the same body is still suppressed.
        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            logger.error(TAG, "request failure requestModel: $customApiRequestModel error : ${t}")
            t.printStackTrace()
        }
    }

    fun start (){
        logger.debug(TAG,"start for : ${customApiRequestModel.name}")
        // Delay 0 fires the first request at once, and later runs use fixed-delay scheduling on
        // the timer's single thread. Exceptions thrown while building a request, such as a null
        // url reaching !!, are caught so the timer thread does not die.
        timer.schedule( object : TimerTask(){
            override fun run() {
                try {
                    performRequest()
                } catch (e: Exception) {
                    logger.error(TAG, "request not sent requestModel: $customApiRequestModel error : $e")
                }
            }
        },0, getRequestIntervalMillis())
    }

    /**
     * Clamps refreshInterval, in seconds, to at least one second: 0 gives 1000 ms and 30 gives
     * 30000 ms.
     */
    fun getRequestIntervalMillis(): Long {
        val intervalSeconds =
            if (customApiRequestModel.refreshInterval >= minimumRequestIntervalSeconds)
                customApiRequestModel.refreshInterval
            else
                minimumRequestIntervalSeconds

        return intervalSeconds * 1000L
    }

    /**
     * Cancelling a java.util.Timer is final, so calling start on this instance afterwards throws
     * IllegalStateException.
     */
    fun stop () {
        previousResponseBody = null
        logger.debug(TAG,"stop for : ${customApiRequestModel.name}")
        timer.cancel()
    }

    private fun performRequest () {
        val apiInterface = Retrofit.apiInterface
        // The match is exact and case-sensitive, so any other requestType makes each tick send
        // nothing.
        if (customApiRequestModel.requestType == GET) {
            val call = apiInterface.genericGetRequest(customApiRequestModel.url!!, customApiRequestModel.headers.toMap())
            call.enqueue(callback)
        } else if (customApiRequestModel.requestType == POST){
            val call = apiInterface.genericPostRequest(customApiRequestModel.url!!, customApiRequestModel.body, customApiRequestModel.headers.toMap())
            call.enqueue(callback)
        }
    }

    private fun sendEvent(response: JsonObject) {
        val eventName = customApiRequestModel.eventName

        // The property store receives the response before the event is dispatched.
        if (customApiRequestModel.sendEventOnResponse && eventName != null) {
            writeResponseDataToPropertyStore(response)
            eventsHandler.onEvent(listOf(eventName))
        }
    }

    private fun writeResponseDataToPropertyStore(response: JsonObject) {
        val eventPropsStore = AppContext.getInstance().remoteEventPropertiesStore
        eventPropsStore.onRemoteEventReceived(response)
    }

    companion object {
        private val TAG = CustomApiRequester::class.java.simpleName
        private const val minimumRequestIntervalSeconds = 1
        const val POST = "POST"
        const val GET = "GET"
    }
}
