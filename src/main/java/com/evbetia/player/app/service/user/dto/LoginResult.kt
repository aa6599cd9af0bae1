/*
 * Gson-mapped login response that adds user, environment, branding and SSO settings to the
 * inherited result status and message.
 */
package com.evbetia.player.app.service.user.dto

import com.evbetia.player.app.service.user.User
import com.google.gson.annotations.SerializedName

data class LoginResult(

    @SerializedName("user")
    var user: User? = User(),

    @SerializedName("envType")
    var envType: String? = null,

    @SerializedName("playerApiDomain")
    var playerApiDomain: String? = null,

    @SerializedName("brandingConf")
    var brandingConf: String? = null,

    @SerializedName("serverTime")
    var serverTime: String? = null,

    @SerializedName("captchaVerificationTurnOff")
    var captchaVerificationTurnOff: Boolean? = null,

    @SerializedName("clientMode")
    var clientMode: String? = null,

    @SerializedName("useSso")
    var useSso: Boolean? = null

) : ResultEntity()
