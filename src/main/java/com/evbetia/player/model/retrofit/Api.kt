/*
 * Declares the Retrofit endpoints for the device registry, user login, server event tokens and
 * free-form JSON requests. The device calls are suspend functions. Those typed with a body class
 * return the parsed body directly. Those typed Response<Unit> hand back the raw response, so the
 * caller checks the status itself. The remaining calls return a Call, which sends nothing until
 * the caller runs execute or enqueue on it.
 */
package com.evbetia.player.model.retrofit

import com.evbetia.player.app.service.events.tokenrequest.TokenRequest
import com.evbetia.player.app.service.events.tokenrequest.TokenResponse
import com.evbetia.player.app.service.user.dto.AuthResponse
import com.evbetia.player.app.service.user.dto.BrandConfig
import com.evbetia.player.app.service.user.dto.LoginResult
import com.evbetia.player.model.device.ActionResultDto
import com.evbetia.player.model.device.Device
import com.evbetia.player.model.device.DeviceInfo
import com.evbetia.player.model.device.DeviceInfoDto
import com.evbetia.player.model.device.DeviceStatus
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Backend calls made through Retrofit. Every call takes the absolute address as its first
 * argument, so the base URL of the client is never used.
 */
interface Api {

    // device registry (DevicesService/api/player/device...)

    @GET
    suspend fun getDevice(@Url url: String, @Query("deviceId") deviceId: String?): Device

    /**
     * registerDevice and updateDevice post the same DeviceInfo body and differ only by the address
     * the caller passes in.
     */
    @POST
    suspend fun registerDevice(@Url url: String, @Body deviceInfo: DeviceInfo): DeviceInfoDto

    @POST
    suspend fun updateDevice(@Url url: String, @Body deviceInfo: DeviceInfo): DeviceInfoDto

    @POST
    suspend fun playOnDevice(@Url url: String, @Query("deviceId") deviceId: String?,
                             @Query("screenKey") screenKey: String?): DeviceInfoDto

    /**
     * Typing the result as Response<Unit> keeps a non-2xx status from being thrown as an
     * exception, so the caller reads isSuccessful itself.
     */
    @POST
    suspend fun sendDeviceStatus(@Url url: String, @Body deviceStatus: DeviceStatus): Response<Unit>

    @POST
    suspend fun sendDeviceLogin(@Url url: String, @Query("deviceId") deviceId: String?,
                                @Query("accountKey") accountKey: String?): Response<Unit>

    /**
     * result is the only non-null query parameter here, and Retrofit leaves out query parameters
     * whose value is null, so the other ones may be missing from the request.
     */
    @POST
    suspend fun sendActionResult(@Url url: String, @Query("action") action: String?,
                                 @Query("actionId") actionId: String?, @Query("result") result: String,
                                 @Query("deviceId") deviceId: String?): ActionResultDto

    // user login

    @GET
    fun getBrandConfig(@Url url: String, @Query("email") email: String): Call<BrandConfig>

    @GET
    fun getAuthUrl(@Url url: String, @Query("email") email: String): Call<AuthResponse>

    @GET
    fun getSsoAuth(@Url url: String, @Query("redirectUri") redirectUri: String,
                   @Query("code") code: String): Call<LoginResult>

    // server events

    @POST
    fun ablyRequestToken(@Url url: String, @Body tokenRequest: TokenRequest): Call<TokenResponse>

    // custom API requests and touch widget HTTP requests

    @GET
    fun genericGetRequest(@Url url: String): Call<JsonObject>

    /**
     * The entries of the header map are added as request headers for this one call.
     */
    @GET
    fun genericGetRequest(@Url url: String, @HeaderMap headers: Map<String, String>): Call<JsonObject>

    @POST
    fun genericPostRequest(@Url url: String, @Body body: Any?,
                           @HeaderMap headers: Map<String, String>): Call<JsonObject>
}
