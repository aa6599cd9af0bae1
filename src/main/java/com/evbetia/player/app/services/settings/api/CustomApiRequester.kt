/*
 * Polls one configured HTTP endpoint at a fixed interval and passes each changed JSON response to
 * resultCallback. start schedules a Timer task that runs at once and then once per interval. Each
 * run builds a GET or POST call through the shared Retrofit interface and enqueues it with the
 * single callback object. That callback compares the body with previousResponseBody, so only a
 * changed body reaches resultCallback, and an optional event follows. stop cancels the
 * java.util.Timer, and a cancelled Timer rejects new tasks, so a stopped requester cannot be
 * started again.
 */
package com.evbetia.player.app.services.settings.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.settings.api.ui.models.CustomApiSettingModel
import com.evbetia.player.model.retrofit.Retrofit
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * CustomApiRequester is responsible for performing periodic API requests based on the provided
 * CustomApiSettingModel and handling the results.
 *
 * @param customApiRequestModel The model containing details about the API request.
 * @param resultCallback A callback function that is invoked when the result of the API request is available.
 *
 * @see CustomApiSettingModel
 * @see Retrofit
 */
class CustomApiRequester(
    private val customApiRequestModel: CustomApiSettingModel,
    private val resultCallback: (String, JsonObject) -> Unit
) {

    companion object {
        private val TAG = CustomApiRequester::class.java.simpleName

        /**
         * This is the floor for refreshInterval, in seconds, and getRequestIntervalMillis raises
         * any smaller value to it.
         */
        private const val minimumRequestIntervalSeconds = 1

        const val GET = "GET"

        const val POST = "POST"
    }

    private val timer = Timer()

    private val logger = AppContext.logger()

    /**
     * Stays null until the first non-null body arrives, so the first body always counts as
     * changed.
     */
    private var previousResponseBody: JsonObject? = null

    private val callback = object : Callback<JsonObject> {

        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            logger.trace(TAG, "OnResponse. ${customApiRequestModel.name}")

            // Retrofit returns a null body for non-successful status codes, and such a response is
            // skipped without touching previousResponseBody.
            response.body()?.let {
                // Gson compares JsonObject values by content, so polling identical JSON again
                // triggers nothing.
                if (it != previousResponseBody) {
                    previousResponseBody = response.body()
                    logger.trace(
                        TAG,
                        "Response changed. $customApiRequestModel response code: ${response.code()}; response body: ${response.body()}; raw response: ${response.raw()}"
                    )

                    resultCallback.invoke(
                        customApiRequestModel.propertyKey,
                        response.body()!!
                    )

                    // The event fires only after resultCallback has handled a changed body.
                    sendEvent()
                }
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            logger.error(
                TAG,
                "request failure requestModel: $customApiRequestModel error : $t"
            )

            t.printStackTrace()
        }
    }

    fun start() {
        logger.debug(TAG, "start for : ${customApiRequestModel.name}")

        // A delay of 0 sends the first request immediately, and after that one request is sent per
        // period.
        timer.schedule(object : TimerTask() {
            override fun run() {

                // Without this catch, an exception would end the Timer thread and stop all later
                // polls. Such exceptions include a !! on a missing url or body and a Gson parse
                // error.
                try {
                    performRequest()
                } catch (e: Exception) {
                    logger.error(
                        TAG,
                        "request not sent requestModel: $customApiRequestModel error : $e"
                    )
                }
            }
        }, 0, getRequestIntervalMillis())
    }

    fun getRequestIntervalMillis(): Long {
        // For example, a refreshInterval of 0 becomes 1 and gives 1000 ms, while 30 gives 30000
        // ms.
        val refreshInterval = max(customApiRequestModel.refreshInterval, minimumRequestIntervalSeconds)
        return refreshInterval * 1000L
    }

    fun stop() {
        logger.debug(TAG, "stop for : ${customApiRequestModel.name}")
        timer.cancel()
    }

    private fun performRequest() {
        logger.trace(TAG, "performRequest for : $customApiRequestModel")
        val request = Retrofit.apiInterface

        // The comparison is case-sensitive, so any other requestType, including "get", sends no
        // request on that tick.
        if (customApiRequestModel.requestType.equals(GET)) {
            val response =
                request.genericGetRequest(customApiRequestModel.url!!, customApiRequestModel.headers.toMap())

            response.enqueue(callback)
        } else if (customApiRequestModel.requestType.equals(POST)) {
            // The stored body string is parsed into generic Gson maps and lists, which are then
            // serialized again as the JSON request body.
            val response = request.genericPostRequest(
                customApiRequestModel.url!!,
                Gson().fromJson(customApiRequestModel.body!!, Any::class.java),
                customApiRequestModel.headers.toMap()
            )
            response.enqueue(callback)
        }
    }

    private fun sendEvent() {
        val eventName = customApiRequestModel.eventName

        // An event is sent only when the flag is set and an event name is configured.
        if (customApiRequestModel.sendEventOnResponse && eventName != null) {
            AppContext.getInstance().eventsHandler.onEvent(listOf(eventName))
        }
    }

}
