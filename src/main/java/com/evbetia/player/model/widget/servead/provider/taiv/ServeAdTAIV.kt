/*
 * Builds a TAIV ad request URL from the configured base URL, provider settings and the ad area
 * size, then parses the VAST reply into one ServeAdFetchEntry. getFetchSource produces the
 * request, and parseFetchResult later turns the fetched body into entries. Parsing descends from
 * the ad element through InLine, Creative, Linear and MediaFile, and it throws an exception when
 * required parts are missing.
 */
package com.evbetia.player.model.widget.servead.provider.taiv

import com.evbetia.player.model.update.HttpSource
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData
import com.evbetia.player.model.widget.servead.provider.vast.ServeAdFetchVast20
import com.evbetia.player.ui.graphics.Rect
import com.evbetia.player.util.DOMUtil
import com.evbetia.player.util.Strings

import java.io.ByteArrayInputStream
import java.util.Locale

import javax.xml.parsers.DocumentBuilderFactory

import org.apache.commons.lang3.StringUtils

class ServeAdTAIV : ServeAdFetchVast20() {

    override fun getFetchSource(providerData: ServeAdProviderData, adRect: Rect): HttpSource {
        // The "!!" throws a NullPointerException when no fetch URL is configured.
        val baseUrl = providerData.fetchParamsUrl!! // Base URL from config
        val urlWithParams = buildTaivUrl(baseUrl, providerData, adRect)
        return HttpSource(urlWithParams, null)
    }

    private fun buildTaivUrl(baseUrl: String, providerData: ServeAdProviderData, adRect: Rect): String {
        val params = mutableListOf<String>()

        // Add provider-specific parameters (only if not null)
        params.addValidParam("publisherId", providerData.configParamsTaivPublisherId)
        params.addValidParam("deviceId", providerData.configParamsTaivDeviceId)
        params.addValidParam("lat", providerData.configParamsTaivLatitude)
        params.addValidParam("lon", providerData.configParamsTaivLongitude)
        params.addValidParam("ip", providerData.configParamsTaivIpAddress)
        // Width and height always come from the ad rectangle, so a 1920 by 1080 area adds
        // "width=1920" and "height=1080".
        params.add("width=${adRect.width()}")
        params.add("height=${adRect.height()}")

        // These five are appended without the null check used for the optional parameters above.
        params.add("deviceTypeId=${providerData.configParamsTaivDeviceTypeId}")
        params.add("venueTypeId=${providerData.configParamsTaivVenueTypeId}")
        params.add("audioEnabled=${providerData.configParamsTaivAudioEnabled}")
        params.add("podLength=${providerData.configParamsTaivPodLength}")
        params.add("test=${providerData.configParamsTaivTest}")

        // Append parameters to URL
        val separator = if (baseUrl.contains("?")) "&" else "?"
        return baseUrl + separator + params.joinToString("&")
    }

    private fun isValidParam(value: String?) = value != null && value != "null"

    private fun MutableList<String>.addValidParam(key: String, value: String?) {
        // The pair is skipped completely when the value is null or the text "null", so no
        // "key=null" reaches the URL.
        if (value != null && isValidParam(value)) {
            add("$key=$value")
        }
    }

    @Throws(java.lang.Exception::class)
    override fun parseFetchResult(data: String, providerConf: ServeAdProviderData): List<ServeAdFetchEntry> {
        // Blank input is rejected here, before any XML parsing.
        if (StringUtils.isBlank(data)) throw java.lang.Exception("not a VAST response (empty content received)")

        val factory = DocumentBuilderFactory.newInstance()
        // Don't resolve external entities from the ad server response
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (_: Exception) {
        }
        // If either setFeature call above failed, that exception was ignored and parsing goes
        // ahead with the factory's default entity handling; the body is decoded as UTF-8.
        val doc = factory.newDocumentBuilder().parse(ByteArrayInputStream(data.toByteArray(Strings.UTF8)))
        val root = doc.documentElement

        // The root name is lowercased before the comparison, so both <VAST> and <vast> are
        // accepted.
        if ("vast" != root.nodeName.lowercase(Locale.getDefault())) {
            throw java.lang.Exception("not a VAST response: '${Strings.ellipsis(data, 24)}'")
        }

        val adRoot = getAdRoot(root, providerConf.vendor.label)
        val inline = DOMUtil.getByPath(adRoot, "inline")
        val creative = DOMUtil.getByPath(inline, "creatives", "creative")
        val linear = DOMUtil.getByPath("no linear content", creative, "linear")
        val media = DOMUtil.getByPath("no media", linear, "MediaFiles", "MediaFile")

        val adId = DOMUtil.getAttribute(adRoot, "id")
        val creativeId = DOMUtil.getAttribute(creative, "id")
        val mediaType = getMediaType(DOMUtil.getAttribute(media, "type"))
        val mediaUrl = DOMUtil.getText(media)

        // A media URL and an impression URL are required, while the error URL below is optional.
        if (StringUtils.isBlank(mediaUrl)) throw java.lang.Exception("no media url")

        val impressionUrl = DOMUtil.getText(DOMUtil.getByPath(inline, "impression"))
        if (StringUtils.isBlank(impressionUrl)) throw java.lang.Exception("no impression url")

        var errorUrl = ""
        // If the Error element is absent or the lookup throws, errorUrl stays an empty string.
        try {
            errorUrl = DOMUtil.getText(DOMUtil.getByPath(inline, "error"), false)
        } catch (_: Exception) {
        }

        // toInt throws a NumberFormatException when width or height is missing a number, and that
        // exception propagates out of this method.
        val mediaWidth = DOMUtil.getAttribute(media, "width").toInt()
        val mediaHeight = DOMUtil.getAttribute(media, "height").toInt()
        val duration = parseDuration(DOMUtil.getText(DOMUtil.getByPath(linear, "duration")))

        val adEntry = ServeAdFetchEntry(
            adId,
            creativeId,
            mediaType,
            mediaUrl,
            impressionUrl,
            errorUrl,
            mediaWidth,
            mediaHeight,
            duration
        )

        // The result is always a single-element list.
        return listOf(adEntry)
    }
}
