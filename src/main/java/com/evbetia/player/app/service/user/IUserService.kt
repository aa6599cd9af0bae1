/*
 * Declares user session operations and three dispatchers that tell subscribers about login
 * results, logins and logouts. Login takes either credentials or an already parsed result with raw
 * response headers. That overload and session parameter extraction may throw LoginException.
 */
package com.evbetia.player.app.service.user

import com.evbetia.player.app.service.ServiceChangeDispatcher
import com.evbetia.player.app.service.ServiceResultDispatcher
import com.evbetia.player.app.service.user.dto.LoginResult
import com.evbetia.player.app.service.user.User

import javax.security.auth.login.LoginException

interface IUserService {
    val loginListeners: ServiceResultDispatcher<User>
    val loggedInListeners: ServiceChangeDispatcher
    val loggedOutListeners: ServiceChangeDispatcher
    val user: User?
    val isLoggedIn: Boolean

    fun validateServer()

    fun login(username: String, password: String)
    @Throws(LoginException::class)
    fun login(loginResult : LoginResult, rawResponse: Map<String?, List<String?>>)
    @Throws(LoginException::class)
    fun getSessionParams(rawResponse : Map<String?, String?>)
    fun logout()
}
