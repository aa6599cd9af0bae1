/*
 * Builds the Broadsign VAST ad request: it validates the configured fetch URL, then appends query
 * parameters for device, size, duration, media types, API key and deal. The request carries an
 * HttpAuthConnectionHandler built from the provider config. Response parsing is inherited from
 * ServeAdFetchVast20. The parameters are logged, with the API key shown only as set or missing,
 * and as "***" in the logged URL.
 */
package com.evbetia.player.model.widget.servead.provider.broadsign;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.hivestack.HttpAuthConnectionHandler;
import com.evbetia.player.model.widget.servead.provider.vast.ServeAdFetchVast20;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BroadsignServeAdFetchProvider extends ServeAdFetchVast20 {
    private static final String PARAM_DEVICE_ID = "device_id";
    private static final String PARAM_WIDTH = "width";
    private static final String PARAM_HEIGHT = "height";
    private static final String PARAM_MAX_DURATION = "max_duration";
    private static final String PARAM_SUPPORTED_MEDIA = "supported_media";
    private static final String PARAM_API_KEY = "api_key";
    private static final String PARAM_DEAL_ID = "deal_id";
    /**
     * Sent as max_duration when the config has no max duration.
     */
    private static final int DEFAULT_MAX_DURATION = 30;
    /**
     * When the config gives no supportedMedia, these are joined into
     * "image/jpeg,image/jpg,image/png,video/mp4".
     */
    private static final List<String> DEFAULT_SUPPORTED_MEDIA = Arrays.asList(
            "image/jpeg",
            "image/jpg",
            "image/png",
            "video/mp4"
    );

    @Override
    public HttpSource getFetchSource(ServeAdProviderData providerConf, Rect adRect) throws Exception {
        String baseUrl = ServeAdFetchProvider.Util.validateUrl(providerConf.getFetchParamsUrl(), "broadsign vast");

        // A LinkedHashMap keeps insertion order, so the query lists device_id, width, height,
        // max_duration, supported_media, api_key, deal_id in that order. Optional values that fail
        // isUsable are left out.
        Map<String, String> params = new LinkedHashMap<>();
        String deviceId = providerConf.getConfigParamsDeviceId();
        if (isUsable(deviceId)) {
            params.put(PARAM_DEVICE_ID, deviceId);
        }

        // Width, height and max_duration are always sent, falling back to defaults; the other
        // parameters depend on config.
        int width = getWidth(providerConf, adRect);
        int height = getHeight(providerConf, adRect);
        params.put(PARAM_WIDTH, String.valueOf(width));
        params.put(PARAM_HEIGHT, String.valueOf(height));

        Integer maxDuration = providerConf.getConfigParamsMaxDuration();
        int resolvedMaxDuration = maxDuration != null ? maxDuration : DEFAULT_MAX_DURATION;
        params.put(PARAM_MAX_DURATION, String.valueOf(resolvedMaxDuration));

        String supportedMedia = getSupportedMedia(providerConf);
        if (isUsable(supportedMedia)) {
            params.put(PARAM_SUPPORTED_MEDIA, supportedMedia);
        }

        String apiKey = providerConf.getConfigParamsApiKey();
        if (isUsable(apiKey)) {
            params.put(PARAM_API_KEY, apiKey);
        }

        String dealId = providerConf.getConfigParamsDealId();
        if (isUsable(dealId)) {
            params.put(PARAM_DEAL_ID, dealId);
        }

        AppContext.logger().info("TESTING-AD", "Broadsign fetch params: deviceId=" + deviceId
                + ", configWidth=" + providerConf.getConfigParamsWidth()
                + ", configHeight=" + providerConf.getConfigParamsHeight()
                + ", adRect=" + adRect
                + ", width=" + width
                + ", height=" + height
                + ", maxDuration=" + resolvedMaxDuration
                + ", supportedMedia=" + supportedMedia
                + ", dealId=" + dealId
                + ", apiKey=" + (isUsable(apiKey) ? "set" : "missing")
                + ", baseUrl=" + baseUrl);

        String query = Strings.buildQueryString(params).toString();
        String url = appendQuery(baseUrl, query);
        // the api key is masked in the logged url
        Map<String, String> logParams = new LinkedHashMap<>(params);
        if (logParams.containsKey(PARAM_API_KEY)) {
            logParams.put(PARAM_API_KEY, "***");
        }
        AppContext.logger().info("TESTING-AD", "Broadsign fetch url: " + appendQuery(baseUrl, Strings.buildQueryString(logParams).toString()));
        // The whole providerConf goes to the auth handler, not just the key placed in the query.
        return new HttpSource(url, new HttpAuthConnectionHandler(providerConf));
    }

    private static String appendQuery(String baseUrl, String query) {
        if (StringUtils.isBlank(query)) {
            return baseUrl;
        }
        return baseUrl + (baseUrl.contains("?") ? "&" : "?") + query;
    }

    /**
     * Rejects null, blank, and the literal text "null" in any case, such as "NULL".
     */
    private static boolean isUsable(String value) {
        return StringUtils.isNotBlank(value) && !"null".equalsIgnoreCase(value);
    }

    /**
     * Uses the configured width first, then a non-zero adRect width, then 1280. With no config and
     * a 0x0 rect, the request asks for 1280x720. adRect is dereferenced whenever no width is
     * configured.
     */
    private static Integer getWidth(ServeAdProviderData providerConf, Rect adRect) {
        Integer configParamsWidth = providerConf.getConfigParamsWidth();
        if (configParamsWidth != null) {
            return configParamsWidth;
        }
        if (adRect.width() != 0) {
            return adRect.width();
        }
        return 1280;
    }

    /**
     * Same order as getWidth: configured height, then a non-zero adRect height, then 720.
     */
    private static Integer getHeight(ServeAdProviderData providerConf, Rect adRect) {
        Integer configParamsHeight = providerConf.getConfigParamsHeight();
        if (configParamsHeight != null) {
            return configParamsHeight;
        }
        if (adRect.height() != 0) {
            return adRect.height();
        }
        return 720;
    }

    /**
     * A List under "supportedMedia" is joined with commas using each element's toString, and a
     * String is used as given. Anything else, including a missing key or a null configParams,
     * falls back to the defaults. A blank String passes through here but is then dropped by
     * isUsable in the caller.
     */
    private static String getSupportedMedia(ServeAdProviderData providerConf) {
        Object supportedMedia = null;
        Map<String, Object> configParams = providerConf.getConfigParams();
        if (configParams != null) {
            supportedMedia = configParams.get("supportedMedia");
        }
        if (supportedMedia instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> mediaList = (List<Object>) supportedMedia;
            return StringUtils.join(mediaList, ",");
        }
        if (supportedMedia instanceof String) {
            return (String) supportedMedia;
        }
        return StringUtils.join(DEFAULT_SUPPORTED_MEDIA, ",");
    }
}
