/*
 * Writes the request body while the connection is set up and ignores the answer. The event model
 * is serialized again on every initConnection call.
 */
package com.evbetia.player.model.widget.touch;

import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.JsonPostConnectionHandler;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;
import com.evbetia.player.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends the event of a 'send event' action to another player: a JSON POST of the event name and
 * data to the player's event uri.
 */
public class TouchSendEventIHttpConnectionHandler implements IHttpConnHandler {

    private final TouchSendEventModel sendEventModel;

    public TouchSendEventIHttpConnectionHandler(TouchSendEventModel sendEventModel) {
        this.sendEventModel = sendEventModel;
    }

    @Override
    public void initConnection(HttpURLConnection connection) throws IOException {
        // The shared JSON POST settings go first, because request properties cannot change once
        // the body stream opens the connection.
        JsonPostConnectionHandler.setConnectionParameters(connection);
        connection.setDoOutput(true);
        // Only the request model is sent, not the whole event model, encoded as UTF-8 bytes.
        byte[] body = Strings.GSON.toJson(sendEventModel.getEventDataRequestModel()).getBytes(Strings.UTF8);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }

    @Override
    public boolean onResponse(HttpURLConnection connection) throws IOException {
        // Returns false without reading the response.
        return false;
    }
}
