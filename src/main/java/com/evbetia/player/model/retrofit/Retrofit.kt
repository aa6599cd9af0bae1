/*
 * Holds one Api proxy for the whole process, built eagerly over a single OkHttp client with Gson
 * conversion, and lets callers release that client's threads and pooled connections.
 */
package com.evbetia.player.model.retrofit

import okhttp3.OkHttpClient
import retrofit2.converter.gson.GsonConverterFactory

object Retrofit {
    private val client = OkHttpClient.Builder().build()

    private val _retrofitInterface: Api = buildRetrofitInterface()

    private fun buildRetrofitInterface(): Api{
        val retrofit = retrofit2.Retrofit.Builder()
            .baseUrl("https://api.github.com/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()

        return retrofit.create(Api::class.java)
    }

    val apiInterface: Api
        get() = _retrofitInterface

    /**
     * Shuts down the shared dispatcher's executor and evicts every pooled connection; the client
     * is a val and nothing here rebuilds it.
     */
    fun releaseOkHttpClient(){
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

}
