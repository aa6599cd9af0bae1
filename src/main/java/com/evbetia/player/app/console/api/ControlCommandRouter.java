/*
 * Maps command names to handlers that fill a caller's result map from the player API. A caller
 * resolves a constant by its name and calls invoke, which forwards to the wrapped handler.
 * Handlers write into the given map instead of returning a value.
 */
package com.evbetia.player.app.console.api;

import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.data.PlayerInfoData;
import com.evbetia.player.util.time.TimeProvider;

import java.util.Map;

public enum ControlCommandRouter implements IControlCommandHandler {
    getPlayerInfo(new IControlCommandHandler() {
        @Override
        public void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result) {
            PlayerInfoData data = api.getPlayerInfo();
            // Copies every entry of the info object's field map into result, so those keys sit at
            // the top level of the response.
            result.putAll(data.toMapFromFields());
        }
    }),

    getTime(new IControlCommandHandler() {
        @Override
        public void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result) {
            // Stores the clock reading in milliseconds under the single key time.
            result.put("time", TimeProvider.currentTimeMillis());
        }
    }),
    ;

    final IControlCommandHandler invoker;

    ControlCommandRouter(IControlCommandHandler invoker) {
        this.invoker = invoker;
    }

    @Override
    public void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result) {
        invoker.invoke(api, params, result);
    }
}
