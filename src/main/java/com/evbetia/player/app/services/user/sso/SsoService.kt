/*
 * Builds an AppAuth intent that starts a browser single-sign-on login. getLoginSsoIntent first
 * asks the app server for the authorization endpoint, then pairs it with the server's SSO token
 * endpoint. It wraps a "token" request in an intent that the caller must launch. The Retrofit call
 * blocks, so the method must run off the main thread.
 */
package com.evbetia.player.app.services.user.sso

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.model.retrofit.Retrofit

import java.io.IOException

import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration

class SsoService(val appContext: IAppContext) {

    @Throws(IOException::class)
    fun getLoginSsoIntent(context: Context): Intent {
        // The redirect URI is already embedded in AUTH_URL as a query parameter.
        val response = Retrofit.apiInterface.getAuthUrl(appContext.getAppServerUrl(AUTH_URL), "").execute()
        val authResponse = response.body()

        // A missing body or null result throws with the HTTP status, for example "status 500".
        val authorizationEndpoint = Uri.parse(authResponse?.result
            ?: throw IOException("Authorization URL request failed with status ${response.code()}"))
        val ssoAutEndpoint = Uri.parse(appContext.getServerUrl(SSO_AUTH))
        val serviceConfig = AuthorizationServiceConfiguration(authorizationEndpoint, ssoAutEndpoint)

        // Response type "token" returns the access token directly instead of a code
        val authRequest = AuthorizationRequest.Builder(
            serviceConfig,
            CLIEN_ID,
            "token",
            Uri.parse(REDIRECT_URL)
        ).build()
        val authService = AuthorizationService(context)
        return authService.getAuthorizationRequestIntent(authRequest)
    }

    companion object {
        const val CLIEN_ID = "YOUR_CLIENT_ID"
        const val SSO_AUTH = "Server/user/ssoAuth"
        const val REDIRECT_URL = "http://player.example/userSsoLogin"
        /**
         * Built at compile time from REDIRECT_URL, so the two constants change together.
         */
        const val AUTH_URL = "Server/user/authUrl?redirectUri=$REDIRECT_URL"
        const val IS_LOGGED_IN = "Server/user/isLoggedIn"
    }
}
