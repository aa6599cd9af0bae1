/*
 * Runs a single sign-on login in a WebView. The caller starts it with createIntent, passing the
 * login URL; cookies are cleared and the page is loaded. Navigation to the userSsoLogin redirect
 * prefix is intercepted instead of loaded. The redirect's code query parameter is sent to the
 * server's ssoAuth endpoint through Retrofit, and the returned LoginResult and response headers go
 * to the user service. logInListener receives the user service's outcome, unregisters itself and
 * finishes with RESULT_OK or RESULT_CANCELED for the caller.
 */
package com.evbetia.player.app.presentation.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evbetia.android.player.R
import com.evbetia.player.BuildConfig
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.service.AbstractHttpService
import com.evbetia.player.app.service.IServiceResultListener
import com.evbetia.player.app.service.user.dto.LoginResult
import com.evbetia.player.app.service.user.User
import com.evbetia.player.model.retrofit.Retrofit
import javax.security.auth.login.LoginException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SsoLoginActivity : AppCompatActivity() {

    private lateinit var appContext: IAndroidAppContext

    companion object {

        /**
         * The same key is written by createIntent and read in onCreate.
         */
        private val URL_INTENT_KEY = "url"

        fun createIntent (context: Context, url: String): Intent{
            val intent = Intent(context, SsoLoginActivity::class.java)
            intent.putExtra(URL_INTENT_KEY, url)
            return intent
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sso_login)

        val webView = findViewById<WebView>(R.id.sso_login_webview)
        appContext = AndroidAppContext.getInstance()
        setupWebView(webView)

        // If the extra is missing, no page is loaded and the activity stays open on an empty
        // WebView.
        val loginAddress = intent.getStringExtra(URL_INTENT_KEY)
        if (loginAddress != null) {
            webView.loadUrl(loginAddress)
        }
    }

    private fun setupWebView(webView: WebView) {
        // Remote debugging of the page is turned on only for debug builds, and only on KitKat or
        // newer, where this static method exists.
        if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val webViewClient = object : WebViewClient() {

            // Returning true stops the WebView from loading the redirect itself. Any other URL
            // falls through to the default handling.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                appContext.logger.debug(this, "shouldOverrideUrlLoading: $url")
                if (url.startsWith("http://com.evbetia/userSsoLogin")) {
                    handleRedirectUrl(url)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

        }

        // Clears stored cookies before the login page loads, so an earlier session's cookies are
        // not sent with it.
        CookieManager.getInstance().removeAllCookie()
        configureWebView(webView, webViewClient)
    }

    private fun handleRedirectUrl(url: String) {
        val uri = Uri.parse(url)
        val code = uri.getQueryParameter("code")
        if (code == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        val apiInterface = Retrofit.apiInterface
        val webServiceUrl = appContext.getServerUrl("Server/user/ssoAuth")
        // The redirect URI sent must match the prefix intercepted above. A redirect with no code
        // parameter ends the activity with RESULT_CANCELED above.
        apiInterface.getSsoAuth(webServiceUrl, "http://com.evbetia/userSsoLogin", code)
                .enqueue(object : Callback<LoginResult> {
                    override fun onResponse(call: Call<LoginResult>, response: Response<LoginResult>) {
                        // Headers are collected before the body check so they can be passed to
                        // login alongside the body.
                        val headersMap  = headersToMap(response)
                        val body = response.body()
                        if (body == null) {
                            // Retrofit gives a null body for non-2xx responses, so a server
                            // rejection lands here with its HTTP status message.
                            Toast.makeText(this@SsoLoginActivity, "Can't log in, " + response.message(), Toast.LENGTH_SHORT).show()
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                            return
                        }
                        try {
                            // The listener is registered before login so it receives the result. A
                            // response with no body ends the activity with RESULT_CANCELED above.
                            appContext.userService.loginListeners?.addListener(logInListener)
                            // Login gets both the decoded body and every response header, as built
                            // by headersToMap.
                            appContext.userService.login(body, headersMap)
                        } catch (e: LoginException) {
                            e.printStackTrace()
                        }

                    }

                    // Called when the request fails before a response is read. A null t.message is
                    // shown as the text "null".
                    override fun onFailure(call: Call<LoginResult>, t: Throwable) {
                        Toast.makeText(this@SsoLoginActivity, "Can't log in, " + t.message, Toast.LENGTH_SHORT).show()
                    }
                })

    }

    /**
     * Copies every header name with all of its values. For example, two Set-Cookie headers become
     * one key mapped to a two-element list.
     */
    private fun headersToMap(response: Response<LoginResult>): Map<String, List<String>> {
        val map = HashMap<String, List<String>>()

        val headers = response.headers()
        for (headerName in headers.names()) {
            map[headerName] = headers.values(headerName)
        }

        return map
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webView: WebView, webViewClient: WebViewClient) {
        webView.webViewClient = webViewClient

        val webViewSettings = webView.settings

        // The login page gets JavaScript, web database and DOM storage support, and file access is
        // allowed in the WebView.
        webViewSettings.javaScriptEnabled = true
        webViewSettings.allowFileAccess = true
        webViewSettings.databaseEnabled = true
        webViewSettings.domStorageEnabled = true
    }


    /**
     * Each callback removes the listener from loginListeners, so it is not called again after this
     * activity has finished.
     */
    private val logInListener = object : IServiceResultListener<User> {
        override fun onResult(request: AbstractHttpService.AsyncRequestToken?, result: User?) {
            appContext.userService.loginListeners?.removeListener(this)

            // setResult comes before finish so that the caller receives RESULT_OK.
            setResult(Activity.RESULT_OK)
            finish()
        }

        override fun onError(request: AbstractHttpService.AsyncRequestToken?, ex: Exception?, errorMessage: String?) {
            Toast.makeText(this@SsoLoginActivity, "Can't log in, " + errorMessage, Toast.LENGTH_SHORT).show()

            setResult(Activity.RESULT_CANCELED)
            appContext.userService.loginListeners?.removeListener(this)

            finish()
        }
    }



}
