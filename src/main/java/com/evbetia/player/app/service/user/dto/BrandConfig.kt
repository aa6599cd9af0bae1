/*
 * Holds brand and environment settings read from JSON with Gson, which fills each property from
 * the key named in its @SerializedName annotation, so a Kotlin name can differ from its JSON key,
 * as IsTestEnv reads _isTestEnv and IsDevEnv reads _isDevEnv.
 */
package com.evbetia.player.app.service.user.dto

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and keys
 * missing from the JSON keep these defaults: null for scalars, empty lists for excludedLanguages
 * and extraFields, and a new Logo for each logo. All properties are var, so they can change after
 * parsing, and the generated equals and hashCode compare every field.
 */
data class BrandConfig(
    @SerializedName("mainLabel")
    var mainLabel: String? = null,

    @SerializedName("userCompanyKey")
    var userCompanyKey: String? = null,

    @SerializedName("excludedLanguages")
    var excludedLanguages: ArrayList<String> = arrayListOf<String>(),

    @SerializedName("largeLogo")
    var largeLogo: Logo? = Logo(),

    @SerializedName("extraFields")
    var extraFields: ArrayList<String> = arrayListOf<String>(),

    @SerializedName("defLanguageCode")
    var defLanguageCode: String? = null,

    @SerializedName("serverUrl")
    var serverUrl: String? = null,

    @SerializedName("smallLogo")
    var smallLogo: Logo? = Logo(),

    @SerializedName("envType")
    var envType: String? = null,

    @SerializedName("_isTestEnv")
    var IsTestEnv: Boolean? = null,

    @SerializedName("showBillingLink")
    var showBillingLink: Boolean? = null,

    @SerializedName("websiteLink")
    var websiteLink: String? = null,

    @SerializedName("_isDevEnv")
    var IsDevEnv: Boolean? = null,

    @SerializedName("termsLink")
    var termsLink: String? = null,

    @SerializedName("domain")
    var domain: String? = null,

    @SerializedName("realm")
    var realm: String? = null,

    @SerializedName("contactLink")
    var contactLink: String? = null,

    @SerializedName("serverName")
    var serverName: String? = null,

    @SerializedName("logoutRedirectUri")
    var logoutRedirectUri: String? = null,

    @SerializedName("countryCode")
    var countryCode: String? = null,

    @SerializedName("isRegistrationEnabled")
    var isRegistrationEnabled: Boolean? = null,

    @SerializedName("useSso")
    var useSso: Boolean? = null,

    @SerializedName("privacyLink")
    var privacyLink: String? = null
)
