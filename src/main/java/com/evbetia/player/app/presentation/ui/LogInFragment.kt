/*
 * Runs a two-step sign-in screen: the user enters an email, then either types a password or is
 * sent to single sign-on. Pressing next calls checkEmail, which asks the server for the brand
 * configuration of that email. If useSso is true, requestLoginViaSso fetches an auth URL and
 * passes it to the host activity. Otherwise showLoginView reveals the password panel, and login()
 * hands the credentials to userService. The login result comes back through logInListener, which
 * is registered in onViewCreated and removed on detach or just before the SSO handoff.
 */
package com.evbetia.player.app.presentation.ui

import android.app.Fragment
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.evbetia.android.player.R
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.presentation.utils.ShelfScreenUtils
import com.evbetia.player.app.service.AbstractHttpService
import com.evbetia.player.app.service.IServiceResultListener
import com.evbetia.player.app.service.user.dto.AuthResponse
import com.evbetia.player.app.service.user.dto.BrandConfig
import com.evbetia.player.app.service.user.User
import com.evbetia.player.model.retrofit.Retrofit

import org.apache.commons.lang3.StringUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The host activity is cast to IMainScreensListener for every navigation step, so the fragment
 * must be attached to an activity that implements it or a ClassCastException is thrown.
 */
class LogInFragment : Fragment() {
    private lateinit var appContext: IAppContext
    /**
     * Nullable, and only touched through a safe call, so a layout without a title view still
     * works.
     */
    private var titleTextView: View? = null
    /**
     * The email panel and the password panel live in the same layout; showLoginView switches from
     * the first to the second by visibility.
     */
    private lateinit var findEmailView: View
    private lateinit var enterPasswordView: View
    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var loginProgressBar: ProgressBar
    private lateinit var nextButton: Button
    private lateinit var userNameTextView: TextView
    private lateinit var openScreenButton: Button

    /**
     * Receives the outcome of userService.login. A null result only hides the spinner, leaving the
     * password panel on screen.
     */
    private val logInListener: IServiceResultListener<User> = object : IServiceResultListener<User> {
        override fun onResult(request: AbstractHttpService.AsyncRequestToken, result: User?) {
            loginProgressBar.visibility = View.GONE
            if (result != null) {
                val activity = activity as IMainScreensListener
                // Shelf screens navigate by refreshing the shelf and jumping home at once; other
                // screens refresh both tab labels and then open home.
                if (ShelfScreenUtils.isShelfScreen(this@LogInFragment.activity)) {
                    activity.updateShelfNavigation()
                    activity.openHomeScreenImmediately()
                } else {
                    activity.updateHomeTabText()
                    activity.updateLoginTabText()
                    activity.openHomeScreen()
                }
            }
        }

        // The server's message is shown as the password field error, and the exception is logged
        // only in debug builds.
        override fun onError(request: AbstractHttpService.AsyncRequestToken, ex: Exception, errorMessage: String) {
            loginProgressBar.visibility = View.GONE

            val envConf = appContext.envConf
            if (envConf.isDebug) {
                appContext.logger.debug(this@LogInFragment, errorMessage, ex)
            }

            passwordEditText.error = errorMessage
        }
    }

    /**
     * Shared by both edit texts, so the soft keyboard closes whenever either field loses focus.
     */
    private val focusChangeListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            if (!hasFocus) {
                val imm = ContextCompat.getSystemService(activity, InputMethodManager::class.java)
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): LogInFragment {
            return LogInFragment()
        }
    }

    /**
     * Unregisters the result listener so userService no longer calls into a fragment whose views
     * may be gone.
     */
    override fun onDetach() {
        super.onDetach()
        appContext.userService.loginListeners?.removeListener(logInListener)
    }

    /**
     * appContext must be set here, before onViewCreated, because initListeners reads userService
     * from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initDependencies()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both layouts must contain every id that initViews looks up without a null check; only
        // back_button may be missing.
        var layoutResourceId = if (ShelfScreenUtils.isShelfScreen(activity)) {
            R.layout.fragment_log_in_shelf
        } else {
            R.layout.fragment_log_in
        }
        return inflater.inflate(layoutResourceId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are bound before the listener is registered, because a result hides
        // loginProgressBar and could otherwise reach an uninitialised lateinit.
        initViews(view)
        initListeners()
    }

    private fun initDependencies() {
        appContext = AppContext.getInstance()
    }

    private fun initViews(view: View) {
        initFindEmailView(view)
        initEnterPasswordView(view)
    }

    private fun initEnterPasswordView(view: View) {
        enterPasswordView = view.findViewById(R.id.enter_password_view)

        loginProgressBar = view.findViewById(R.id.login_progress)

        passwordEditText = view.findViewById(R.id.password_edit_text)
        passwordEditText.addTextChangedListener(logInEditTextWatcher)
        passwordEditText.onFocusChangeListener = focusChangeListener

        userNameTextView = view.findViewById(R.id.user_name)

        loginButton = view.findViewById(R.id.login_button)
        loginButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                this@LogInFragment.login()
            }
        })
        // Sets the initial state from any restored text; afterwards logInEditTextWatcher keeps it
        // current.
        loginButton.isEnabled = !StringUtils.isEmpty(passwordEditText.text)


        // The back button is optional in the layout. When present, it reopens this login screen at
        // the email step.
        val backButton = view.findViewById<Button>(R.id.back_button)
        if (backButton != null) {
            backButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    (activity as IMainScreensListener).openLogInScreenImmediately()
                }
            })
        }

    }

    /**
     * Repeats the empty check the disabled button already enforces. The spinner shown here stays
     * visible until logInListener reports success or error.
     */
    private fun login() {
        if (StringUtils.isEmpty(passwordEditText.text)) {
            Toast.makeText(activity, "Password can not be empty", Toast.LENGTH_SHORT).show()
        } else {
            loginProgressBar.visibility = View.VISIBLE

            val userService = appContext.userService
            userService.login(emailEditText.text.toString(), passwordEditText.text.toString())
        }
    }

    private fun initFindEmailView(view: View) {
        titleTextView = view.findViewById(R.id.title)
        emailEditText = view.findViewById(R.id.enter_email_edit_text)
        emailEditText.addTextChangedListener(findEmailTextWatcher)
        emailEditText.onFocusChangeListener = focusChangeListener

        findEmailView = view.findViewById(R.id.find_email_view)

        openScreenButton = view.findViewById(R.id.screen_key_button)
        openScreenButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                (activity as IMainScreensListener).openPlayScreenKeyScreen()
            }
        })
        val progressBar = view.findViewById<ProgressBar>(R.id.check_email_progress)
        nextButton = view.findViewById(R.id.next_button)
        // Starts disabled for an empty email; findEmailTextWatcher re-evaluates this on every
        // edit.
        nextButton.isEnabled = !StringUtils.isEmpty(emailEditText.text)
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                this@LogInFragment.nextButtonClick(progressBar)
            }
        })
    }

    private fun nextButtonClick(progressBar: ProgressBar) {
        if (StringUtils.isEmpty(emailEditText.text)) {
            Toast.makeText(activity, "Email can not be empty", Toast.LENGTH_SHORT).show()
        } else {
            checkEmail(progressBar)
        }
    }

    // Asks the server whether the entered email belongs to an SSO brand; otherwise shows the password step
    private fun checkEmail(progressBar: ProgressBar) {
        progressBar.visibility = View.VISIBLE
        // The email is sent with the brand configuration request; the answer arrives
        // asynchronously on Retrofit's callback.
        Retrofit.apiInterface.getBrandConfig(appContext.getAppServerUrl("Server/user/brandingConf"), emailEditText.text.toString()).enqueue(object : Callback<BrandConfig> {
            override fun onResponse(call: Call<BrandConfig>, response: Response<BrandConfig>) {
                // Drops the answer if the fragment is no longer attached, because the callback can
                // outlive it.
                if (this@LogInFragment.activity == null) return
                val body = response.body()
                // A missing body or a null useSso falls through to the password step. For example,
                // useSso = true starts SSO, while false or null shows the password panel.
                if (body != null && body.useSso != null) {
                    val useSso = body.useSso
                    if (useSso!!) {
                        this@LogInFragment.requestLoginViaSso()
                        return
                    }
                }
                this@LogInFragment.showLoginView()
            }

            override fun onFailure(call: Call<BrandConfig>, t: Throwable) {
                // A transport failure hides the spinner and shows the throwable's message as the
                // email field error, so the user stays on the email step.
                this@LogInFragment.showEnterEmailError(progressBar, t)
            }
        })
    }

    private fun showEnterEmailError(progressBar: ProgressBar, t: Throwable) {
        progressBar.visibility = View.GONE
        emailEditText.error = t.message
    }

    private fun showLoginView() {
        findEmailView.visibility = View.GONE
        enterPasswordView.visibility = View.VISIBLE
        // Moves focus to the password field, opens the keyboard for it, and echoes the entered
        // email as the user name label.
        passwordEditText.requestFocus()

        val imm = ContextCompat.getSystemService(activity, InputMethodManager::class.java)
        imm?.showSoftInput(passwordEditText, 0)
        userNameTextView.text = emailEditText.text
    }

    private fun initListeners() {
        // userService must expose a non-null loginListeners here; otherwise the !! throws while
        // the view is being created.
        val loginListeners = appContext.userService.loginListeners!!
        loginListeners.addListener(logInListener)
    }

    private fun requestLoginViaSso() {
        // Requests an SSO authorisation URL for the entered email, with the redirect target
        // embedded in the query.
        val call = Retrofit.apiInterface.getAuthUrl(appContext.getAppServerUrl("Server/user/authUrl?redirectUri=http://com.evbetia/userSsoLogin"), emailEditText.text.toString())
        call.enqueue(object : Callback<AuthResponse> {
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                if (this@LogInFragment.activity == null) return
                val activity = activity as IMainScreensListener
                val authResponse = response.body()
                // If the body is null, url is null and is passed to loginViaSso unchanged.
                val url = authResponse?.result
                val logInListeners = appContext.userService.loginListeners
                // The listener is removed before the handoff, so this fragment no longer reacts to
                // login results once SSO begins.
                logInListeners?.removeListener(logInListener)
                activity.loginViaSso(url)
                // Hides the email panel and title after handing off, so the screen does not offer
                // the email step again.
                findEmailView.visibility = View.GONE
                titleTextView?.visibility = View.GONE
            }

            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                // The failure path only shows a toast; the email panel remains so the user can
                // retry.
                if (this@LogInFragment.activity == null) return
                Toast.makeText(activity, "Can't login", Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * Any edit clears the server error on the password field and enables login only while the
     * field has text.
     */
    private val logInEditTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable) {
            passwordEditText.error = null
            loginButton.isEnabled = !StringUtils.isEmpty(passwordEditText.text.toString())
        }
    }

    /**
     * Enables next only while the email field has text, matching the guard in nextButtonClick.
     */
    private val findEmailTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            nextButton.isEnabled = !StringUtils.isEmpty(emailEditText.text.toString())
        }
    }
}
