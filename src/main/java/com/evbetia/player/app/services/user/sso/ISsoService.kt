/*
 * Contract for starting a single-sign-on login with no arguments or result.
 */
package com.evbetia.player.app.services.user.sso

interface ISsoService {

    fun login()

}
