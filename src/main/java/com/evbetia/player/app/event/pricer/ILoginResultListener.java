package com.evbetia.player.app.event.pricer;

/**
 * Receives the result of PricerService.login: the session token, or null when login failed.
 */
public interface ILoginResultListener {
    void setToken(String token);
}
