/*
 * Writes the JSON request body for Vistar fetch and prefetch calls onto an HTTP connection.
 * initConnection applies the shared JSON POST settings, turns on output and writes a body built
 * from the provider configuration and the ad rectangle. The body describes one display area, with
 * its accepted mime types, its size and optional duration limits, plus network, API key, device,
 * venue and display-time fields.
 */
package com.evbetia.player.model.widget.servead.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.JsonPostConnectionHandler;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.ui.graphics.Rect;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class VistarServeAdHttpConnectionHandler implements IHttpConnHandler {

    private final ServeAdProviderData providerData;
    private final Rect adRect;

    public VistarServeAdHttpConnectionHandler(ServeAdProviderData providerData, Rect adRect) {
        this.providerData = providerData;
        this.adRect = adRect;
    }

    @Override
    public void initConnection(HttpURLConnection connection) throws IOException {
        JsonPostConnectionHandler.setConnectionParameters(connection);
        connection.setDoOutput(true);
        // Output must be enabled before getOutputStream is called, otherwise HttpURLConnection
        // throws ProtocolException.
        connection.getOutputStream().write(getJsonBody());
    }

    @Override
    public boolean onResponse(HttpURLConnection urlConnection) throws IOException {
        return false;
    }

    private byte[] getJsonBody() {

        // Every request describes exactly one display area, under this fixed id.
        String displayAreaId = "device-0";

        // These are the mime types sent as accepted, including the "jpg" and "mpg" spellings
        // alongside "jpeg" and "mpeg".
        List<String> supportedMediaList = new ArrayList<>();
        supportedMediaList.add("image/jpeg");
        supportedMediaList.add("image/jpg");
        supportedMediaList.add("image/png");
        supportedMediaList.add("video/mp4");
        supportedMediaList.add("video/mpeg");
        supportedMediaList.add("video/mpg");
        JsonArray supportedMediaJsonArray = JsonPostConnectionHandler.createJsonArrayFromList(supportedMediaList);
        JsonObject displayAreaJson = JsonPostConnectionHandler.createJsonWithArray("supported_media", supportedMediaJsonArray);
        displayAreaJson.addProperty("id", displayAreaId);
        displayAreaJson.addProperty("width", getWidth());
        displayAreaJson.addProperty("height", getHeight());
        // The minimum and maximum durations are sent only when configured, and a null value leaves
        // the property out entirely.
        Integer configParamsMinDuration = providerData.getConfigParamsMinDuration();
        if (configParamsMinDuration != null) {
            displayAreaJson.addProperty("min_duration", configParamsMinDuration);
        }
        Integer configParamsMaxDuration = providerData.getConfigParamsMaxDuration();
        if (configParamsMaxDuration != null) {
            displayAreaJson.addProperty("max_duration", configParamsMaxDuration);
        }
        // static_duration is always sent as 8, whatever the configuration.
        displayAreaJson.addProperty("static_duration", 8);

        JsonArray displayAreaArray = JsonPostConnectionHandler.createArrayWithJson(displayAreaJson);

        JsonObject adJson = JsonPostConnectionHandler.createJsonWithArray("display_area", displayAreaArray);
        adJson.addProperty("network_id", providerData.getConfigParamsNetworkId());
        adJson.addProperty("api_key", providerData.getConfigParamsApiKey());
        adJson.addProperty("device_id", providerData.getConfigParamsDeviceId());
        adJson.addProperty("venue_id", providerData.getConfigParamsVenueId());
        // The timestamp string is parsed with Long.valueOf, so non-numeric text throws
        // NumberFormatException and no body is written.
        adJson.addProperty("display_time", Long.valueOf(providerData.getTimeStampString()));
        adJson.addProperty("direct_connection", Boolean.valueOf(false));
        return JsonPostConnectionHandler.getJsonBodyLikeByte(adJson);
    }

    /**
     * Width is chosen in this order: the configured width, then the rectangle width if it is
     * non-zero, then 1280. For example, with no configured width a rectangle 1920 wide gives 1920,
     * and one of width 0 gives 1280.
     */
    private Integer getWidth() {
        Integer configParamsWidth = providerData.getConfigParamsWidth();
        if (configParamsWidth != null) {
            return (configParamsWidth);
        } else {
            if (adRect.width() != 0) {
                return adRect.width();
            } else {
                return 1280;
            }
        }
    }

    /**
     * Height follows the same order as getWidth, with 720 as the last fallback.
     */
    private Integer getHeight() {
        Integer configParamsHeight = providerData.getConfigParamsHeight();
        if (configParamsHeight != null) {
            return (configParamsHeight);
        } else {
            if (adRect.height() != 0) {
                return adRect.height();
            } else {
                return 720;
            }
        }
    }

}
