/*
 * Login result carrying the server, session token, expiry time and user; Gson maps the @Expose
 * fields.
 */
package com.evbetia.player.app.service.user.dto;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.service.user.User;
import com.evbetia.player.util.time.TimeProvider;

import javax.security.auth.login.LoginException;

public class LoginData {
    @Expose
    public String server;
    @Expose
    public String sessionToken;
    @Expose
    public Long expires;

    @Expose
    public User user;

    /**
     * Expired only when now is strictly past expires: expires 1000 at now 1000 is still valid.
     */
    public boolean isExpired() {
        return TimeProvider.currentTimeMillis() > expires;
    }

    public User getUser() {
        return user;
    }

    protected String getToken() {
        return sessionToken;
    }

    /**
     * The user is checked first, so a missing user is reported even if the login has also expired.
     */
    public void validate() throws LoginException {
        if (user == null)
            throw new LoginException("Login error: no user");
        if (isExpired())
            throw new LoginException("Login expired, please login again");
    }
}
