/*
 * Builds the request URL for a VAST ad server and turns its XML reply into one ad entry.
 * getFetchSource starts from the configured url fetch parameter and, depending on the vendor id,
 * adds a screen path segment, an organization and ad-unit request path, or a token query, then
 * pairs the URL with an auth connection handler. parseFetchResult parses the reply, checks its
 * root and version, and walks to the ad's inline creative and media file. It reads the URLs, size
 * and duration from there into a single-entry list, and each helper either returns a value or
 * throws to reject the reply.
 */
package com.evbetia.player.model.widget.servead.provider.vast;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.hivestack.HttpAuthConnectionHandler;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.DOMUtil;
import com.evbetia.player.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServeAdFetchVast20 implements ServeAdFetchProvider {

  /**
   * Key of the fetch parameter holding the base ad server URL; VAST is both the label passed to
   * URL validation and the lowercased root element name the reply must have.
   */
  private static final String URL = "url";
  private static final String VAST = "vast";
  private static final String VENGO = "vengo";
  private static final String PLACE_EXCHANGE = "peexchange";
  private static final String HIVESTACK = "hivestack";

  @Override
  public HttpSource getFetchSource(ServeAdProviderData providerConf, Rect adRect) throws Exception {

    String adUrl = ServeAdFetchProvider.Util.validateUrl(providerConf.fetchParams.get(URL), VAST);

    // Vendor-specific URL shaping runs only when a vendor is set; the three ifs compare the same
    // id with different constants, so at most one branch applies.
    if (providerConf.getVendor() != null) {

      String vendorId = providerConf.getVendor().getId();

      if (HIVESTACK.equalsIgnoreCase(vendorId)) {
        String screenId = providerConf.getConfigParamsHivestackScreenId();
        // The literal string "null" counts as a missing id. Example: base ".../ads/" with screen
        // id "s1" loses its single trailing slash and becomes ".../ads/s1".
        if (screenId != null && !screenId.equals("null")) {
          adUrl = adUrl.replaceAll("/$", "");
          adUrl += "/" + screenId;
        }
      }

      if (PLACE_EXCHANGE.equalsIgnoreCase(vendorId)) {

        String organizationId = providerConf.getConfigParamsPlaceExchangeOrgId();
        String adUnitName = providerConf.getConfigParamsPlaceExchangeUnitName();

        if (StringUtils.isNotBlank(organizationId) &&
            StringUtils.isNotBlank(adUnitName) &&
            !"null".equalsIgnoreCase(organizationId) &&
            !"null".equalsIgnoreCase(adUnitName)) {

          // Unlike the single-slash strip in the screen-id branch, this removes every trailing
          // slash, so the joined path gets no empty segment.
          adUrl = adUrl.replaceAll("/+$", "");
          organizationId = encodeUrlParameter(organizationId);
          adUnitName = encodeUrlParameter(adUnitName);

          // The versioned prefix is added only if the base lacks it. Example: base ".../api", org
          // "o", unit "u" gives ".../api/v3/orgs/o/adunits/u/adrequests?format=VAST2".
          if (!adUrl.contains("/v3/orgs"))
            adUrl += "/v3/orgs";

          adUrl += "/" + organizationId + "/adunits/" + adUnitName + "/adrequests?format=VAST2";

        }

      }

      if (VENGO.equalsIgnoreCase(vendorId)) {

        // parse params
        final String organizationId = providerConf.getConfigParamsOrganizationId(),
                adUnitId = providerConf.getConfigParamsAdUnitId();
        final Integer maxAdDurationMs = providerConf.getConfigParamsMaxAdDurationMs();

        // compose token query
        if (StringUtils.isNotBlank(organizationId) && StringUtils.isNotBlank(adUnitId) &&
            !"null".equalsIgnoreCase(organizationId) && !"null".equalsIgnoreCase(adUnitId)) {
          // The query is joined with '&' if the base already has a '?', else it starts one, so org
          // "o" and unit "u" on a bare base give "?organization_id=o&ad_unit_id=u".
          StringBuilder tokenQuery = new StringBuilder();
          tokenQuery.append("organization_id=").append(encodeUrlParameter(organizationId));
          tokenQuery.append("&ad_unit_id=").append(encodeUrlParameter(adUnitId));
          // Max duration is sent only when it is positive; null, zero or negative leaves it out.
          if (maxAdDurationMs != null && maxAdDurationMs > 0)
            tokenQuery.append("&max_ad_duration=").append(maxAdDurationMs);

          // append to the base query
          adUrl += adUrl.contains("?") ? "&" : "?";
          adUrl += tokenQuery;
        }
      }
    }
    return new HttpSource(adUrl, new HttpAuthConnectionHandler(providerConf));
  }

  /**
   * Trailing slashes are stripped before encoding, and any '+' in the encoded result is rewritten
   * as "%20".
   */
  private String encodeUrlParameter(String param) {
    return Strings.encodeUrl(StringUtils.stripEnd(param, "/")).replace("+", "%20");
  }

  @Override
  public List<ServeAdFetchEntry> parseFetchResult(String result, ServeAdProviderData providerConf) throws Exception {

    if (StringUtils.isBlank(result))
      throw new Exception("not a VAST response (empty content received)");

    // load document, without resolving external entities
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Disabling external general and parameter entities stops the parser from loading or expanding
    // outside content; a parser without these features throws ParserConfigurationException, which
    // is ignored so parsing still goes ahead.
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException ignored) {
      // parser does not support these features
    }
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.parse(new ByteArrayInputStream(result.getBytes(Strings.UTF8)));

    // check document root
    Node root = doc.getDocumentElement();
    // The root name is compared after lowercasing, so both <VAST> and <vast> pass.
    if (!VAST.equals(root.getNodeName().toLowerCase()))
      throw new Exception("not a VAST response: '" + Strings.ellipsis(result, 24) + "'");

    // check vast version
    validateVersion(DOMUtil.getAttribute(root, "version"), 2.0f);

    // get proper ad node
    Element ad = getAdRoot(root, providerConf.vendor.getLabel());

    // go find creative and linear nodes
    Element inline = DOMUtil.getByPath(ad, "inline");
    Element creative = DOMUtil.getByPath(inline, "creatives", "creative"); // single creative for now
    Element linear = DOMUtil.getByPath("no linear content", creative, "linear");
    Element mediaFile = DOMUtil.getByPath("no media", linear, "MediaFiles", "MediaFile"); // single media for now

    // read needed attributes - we essentially need:
    //  1. media type
    //  2. media url
    //  3. impression url
    //  4. error url
    //  5. media duration

    final String adid = DOMUtil.getAttribute(ad, "id"),
        crid = DOMUtil.getAttribute(creative, "id");
    // The media type is checked before the URL, so an unsupported type fails first.
    final MediaType type = getMediaType(DOMUtil.getAttribute(mediaFile, "type"));
    final String mediaUrl = DOMUtil.getText(mediaFile);
    if (StringUtils.isBlank(mediaUrl))
      throw new Exception("no media url");

    final String impressionUrl = DOMUtil.getText(DOMUtil.getByPath(inline, "impression"));
    if (StringUtils.isBlank(impressionUrl))
      throw new Exception("no impression url");

    // error url may not be present
    Element error = DOMUtil.getByPath(false, inline, "error");
    // The lookup with false may return null, which leaves errorUrl null instead of failing the
    // parse.
    final String errorUrl = error != null ? DOMUtil.getText(error, false) : null;

    // 3 more return params
    int width = Integer.parseInt(DOMUtil.getAttribute(mediaFile, "width"));
    // Width and height must be numeric attributes of the media file; otherwise Integer.parseInt
    // throws NumberFormatException and the whole parse fails.
    int height = Integer.parseInt(DOMUtil.getAttribute(mediaFile, "height"));
    long duration = parseDuration(DOMUtil.getText(DOMUtil.getByPath(linear, "duration")));

    // return single-entry result
    return Collections.singletonList(new ServeAdFetchEntry(adid, crid, type, mediaUrl, impressionUrl,
        errorUrl, width, height, duration));

  }

  /**
   * Returns the ad element. When there is none, it logs any root-level VAST error URL and throws
   * with the first child's trimmed text as the vendor message, so even an empty reply reports why
   * it was empty.
   */
  public Element getAdRoot(Node vastRoot ,String vendorLabel) throws Exception {
    // ad node - we support only one ad unit for now
    // some vendors do single ad or empty vast with first child node can be some useful information string
    Element ad = DOMUtil.getByPath(false, vastRoot, "ad");

    if (ad == null) {

      // The first child may be a text node carrying a plain message; blank content gives an empty
      // quoted message.
      Node firstChild = vastRoot.getFirstChild();
      String firstChildContent = firstChild != null ? firstChild.getTextContent() : null;

      // some vendors send VAST error response instead of empty response
      Element error = DOMUtil.getByPath(false, vastRoot, "error");
      final String errorUrl = error != null ? DOMUtil.getText(error, false) : null;
      if (!StringUtils.isBlank(errorUrl)) {
        AppContext.logger().warn(this, "VAST error for " + vendorLabel + ": " + errorUrl);
      }

      throw new Exception("no content, " + vendorLabel + " message: '" + (!StringUtils.isBlank(firstChildContent)?firstChildContent.trim():"") + "'");
    }

    return ad;
  }

  /**
   * Any parse failure, null included, is rethrown as IllegalArgumentException naming the minimum.
   * With min 2.0: "2.0" and "3.0" pass, while "1.0" and "abc" throw.
   */
  private static float validateVersion(String verStr, float min) throws IllegalArgumentException {
    try {

      float ver = Float.parseFloat(verStr);
      if (ver < min)
        throw new Exception();

      return ver;

    } catch (Exception e) {
      throw new IllegalArgumentException(String.format("invalid VAST version '%s', %f or higher required", verStr, min));
    }
  }

  public MediaType getMediaType(String mediaType) throws UnsupportedEncodingException {
    MediaType mime = MediaType.getMimeMediaType(mediaType);
    if (!mime.isImageOrVideo())
      throw new UnsupportedEncodingException("unsupported media type: " + mediaType);

    return mime;
  }

  /**
   * Needs exactly three colon-separated fields, and the digits after an optional dot are added as
   * a raw millisecond count. Example: "00:01:30.500" gives ((0*60+1)*60+30)*1000+500 = 90500, and
   * "01:30" throws.
   */
  public long parseDuration(String durationStr) throws UnsupportedEncodingException {
    final String[] h_m_s = durationStr.split(":");
    if (h_m_s.length != 3)
      throw new UnsupportedEncodingException("unrecognized duration format: '" + durationStr + "'");

    final String[] s_ms = h_m_s[2].split("\\.");

    final long
        hours = Long.parseLong(h_m_s[0], 10),
        minutes = Integer.parseInt(h_m_s[1], 10),
        seconds = Integer.parseInt(s_ms[0], 10),
        milliseconds = (s_ms.length == 2) ? Long.parseLong(s_ms[1], 10) : 0;

    return ((((hours * 60) + minutes) * 60) + seconds) * 1000 + milliseconds;
  }

}
