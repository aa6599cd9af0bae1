/*
 * Sends the ad request as a JSON POST body for both the Vistar fetch and prefetch sources.
 * initConnection applies the shared JSON POST settings, enables output and writes the body from
 * getJsonBody. That body describes one display area, sized by getWidth and getHeight, plus the
 * configured Vistar account fields.
 */
package com.evbetia.player.model.widget.servead.provider.vistar;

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

    // getOutputStream opens the connection, so the shared settings and setDoOutput(true) must come
    // first; HttpURLConnection refuses an output stream when output is not enabled.
    JsonPostConnectionHandler.setConnectionParameters(connection);

    connection.setDoOutput(true);
    connection.getOutputStream().write(getJsonBody());
  }

  @Override
  public boolean onResponse(HttpURLConnection connection) throws IOException {
    // No response processing happens here, and the result is always false.
    return false;
  }

  private byte[] getJsonBody() {

    // One display area with a fixed id is sent, and its supported media cover JPEG, PNG, MP4 and
    // MPEG, including both the jpeg/jpg and mpeg/mpg spellings.
    String displayAreaId = "device-0";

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

    // Min and max durations are added only when configured, while static_duration is always 8.
    Integer minDuration = providerData.getConfigParamsMinDuration();
    if (minDuration != null) {
      displayAreaJson.addProperty("min_duration", minDuration);
    }

    Integer maxDuration = providerData.getConfigParamsMaxDuration();
    if (maxDuration != null) {
      displayAreaJson.addProperty("max_duration", maxDuration);
    }

    displayAreaJson.addProperty("static_duration", 8);

    JsonArray displayAreaArray = JsonPostConnectionHandler.createArrayWithJson(displayAreaJson);

    JsonObject adJson = JsonPostConnectionHandler.createJsonWithArray("display_area", displayAreaArray);
    adJson.addProperty("network_id", providerData.getConfigParamsNetworkId());
    adJson.addProperty("api_key", providerData.getConfigParamsApiKey());
    adJson.addProperty("device_id", providerData.getConfigParamsDeviceId());
    adJson.addProperty("venue_id", providerData.getConfigParamsVenueId());
    // The timestamp string must be numeric, since Long.valueOf throws NumberFormatException
    // otherwise.
    adJson.addProperty("display_time", Long.valueOf(providerData.getTimeStampString()));
    adJson.addProperty("direct_connection", false);

    return JsonPostConnectionHandler.getJsonBodyLikeByte(adJson);
  }

  /**
   * Width falls back in order: the configured width, then a nonzero ad rectangle width, then 1280.
   * Example: with no configured width, a 1920-wide rectangle gives 1920 and a zero-width one gives
   * 1280.
   */
  private Integer getWidth() {
    Integer providerWidth = providerData.getConfigParamsWidth();
    if (providerWidth != null) {
      return providerWidth;
    }
    if (adRect.width() != 0) {
      return adRect.width();
    }
    return 1280;//Default width
  }

  /**
   * Same fallback as getWidth: the configured height, then a nonzero rectangle height, else 720.
   */
  private Integer getHeight() {
    Integer providerHeight = providerData.getConfigParamsHeight();
    if (providerHeight != null) {
      return providerHeight;
    }
    if (adRect.height() != 0) {
      return adRect.height();
    }
    return 720;//Default height
  }
}
