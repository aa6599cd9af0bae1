/*
 * Sends a GET request to a given URL asynchronously through the shared Retrofit api interface, and
 * handles every reply in one shared callback. A non-null body is mapped to TouchHttpResponse. An
 * explicit failure is logged. Otherwise any eventData is handed to the remote event property
 * store, and then any event name is passed to the events handler. A null body and a transport
 * failure are only logged.
 */
package com.evbetia.player.app.service.touch.http

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore
import com.evbetia.player.model.retrofit.Retrofit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TouchHttpRequestService(private val eventsHandler: EventsHandler,
                              private val propertyStore: RemoteEventPropertiesStore) : Loggable() {

    val gson = Gson()

    val callback: Callback<JsonObject> = object : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, jsonResponse: Response<JsonObject>) {
            if (jsonResponse.body() != null) {
                val resposne = gson.fromJson<TouchHttpResponse>(jsonResponse.body()!!, TouchHttpResponse::class.java)
                // Only an explicit false counts as failure; a missing success field (null) falls
                // through to event handling.
                if (resposne.success == false){
                    logError("failed response. Error: " + resposne.error)
                } else {
                    val event = resposne.data?.event
                    val eventData = resposne.data?.eventData

                    // The property store is updated before the event is dispatched, and each of
                    // the two steps is skipped on its own when its field is absent.
                    if (eventData != null) {
                        propertyStore.onRemoteEventReceived(eventData)
                    }
                    // The handler takes a list, so the single event name is wrapped in a
                    // one-element list.
                    event?.let { eventsHandler.onEvent(listOf(it)) }
                }
            } else {
                logError("responseBody is null")
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            logError("response to ${call.request().url} is failed.", t)
        }
    }

    fun performHttpRequest(url: String) {
        logTrace("Performing request to: $url")

        Retrofit.apiInterface.genericGetRequest(url).enqueue(callback)
    }

}
