/*
 * Declares one callback per console command, with string parameters going in and entries written
 * into a caller-owned map.
 */
package com.evbetia.player.app.console.api;

import com.evbetia.player.app.api.IPlayerApi;

import java.util.Map;

/** One manage-console command: reads its parameters and puts its answer into result. */
public interface IControlCommandHandler {
    void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result);
}
