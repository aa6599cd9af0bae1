/*
 * Fetches one VAST ad from a configured URL and turns the XML reply into a single fetch entry.
 * getFetchSource builds a plain HttpSource from the "url" fetch parameter. parseFetchResult parses
 * the reply with external entities turned off and checks that the root is vast at version 2.0 or
 * higher. It then walks from ad through inline, creatives/creative and linear down to
 * MediaFiles/MediaFile, collecting the ids, media type, URLs, size and duration. A missing
 * required piece throws instead of returning a partial entry, and the helper methods keep no
 * state.
 */
package com.evbetia.player.model.widget.servead.provider;

import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.DOMUtil;
import com.evbetia.player.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServeAdFetchVast20 implements ServeAdFetchProvider {

  @Override
  public HttpSource getFetchSource(ServeAdProviderData providerConf, Rect adRect) throws Exception {
    // The URL is read from the "url" key of the fetch parameters, and no connection handler is
    // attached, unlike the Vistar providers.
    return new HttpSource(Util.validateUrl(providerConf.fetchParams.get("url"), "vast"));
  }

  @Override
  public List<ServeAdFetchEntry> parseFetchResult(String data, ServeAdProviderData providerConf) throws Exception {
    // Blank or whitespace-only data is rejected here, before the XML parser ever sees it.
    if (StringUtils.isBlank(data)) {
      throw new Exception("not a VAST response (empty content received)");
    }

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // remote responses must not resolve external entities
    setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
    setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
    factory.setExpandEntityReferences(false);
    // The response string is encoded as UTF-8 bytes before it is parsed.
    Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data.getBytes(Strings.UTF8)));
    Node root = doc.getDocumentElement();

    // The root name is lowercased before the check, so "VAST" and "Vast" both pass; the error
    // message shows only a shortened preview of the reply.
    if (!"vast".equals(root.getNodeName().toLowerCase())) {
      throw new Exception("not a VAST response: '" + Strings.ellipsis(data, 24) + "'");
    }

    // The version attribute must parse as a float no lower than 2.0, so "3.0" passes while "1.0"
    // or non-numeric text throws IllegalArgumentException; the returned number is not used.
    validateVersion(DOMUtil.getAttribute(root, "version"), 2.0f);

    Element adRoot = getAdRoot(root, providerConf.vendor.getLabel());

    Element inline = DOMUtil.getByPath(adRoot, "inline");
    Element creative = DOMUtil.getByPath(inline, "creatives", "creative");
    Element linear = DOMUtil.getByPath("no linear content", creative, "linear");
    // The path yields one MediaFile element, so only one media rendition is taken from the reply.
    Element media = DOMUtil.getByPath("no media", linear, "MediaFiles", "MediaFile");

    String adId = DOMUtil.getAttribute(adRoot, "id");
    String creativeId = DOMUtil.getAttribute(creative, "id");
    // The mime type must map to an image or video type, otherwise UnsupportedEncodingException is
    // thrown.
    MediaType mediaType = getMediaType(DOMUtil.getAttribute(media, "type"));

    String mediaUrl = DOMUtil.getText(media);
    if (StringUtils.isBlank(mediaUrl)) {
      throw new Exception("no media url");
    }

    String impressionUrl = DOMUtil.getText(DOMUtil.getByPath(inline, "impression"));
    if (StringUtils.isBlank(impressionUrl)) {
      throw new Exception("no impression url");
    }

    // Unlike the media and impression URLs, the error URL is not checked for blankness.
    String errorUrl = DOMUtil.getText(DOMUtil.getByPath(inline, "error"), false);

    // Width and height must be decimal integers, because non-numeric text makes Integer.parseInt
    // throw NumberFormatException.
    int mediaWidth = Integer.parseInt(DOMUtil.getAttribute(media, "width"));
    int mediaHeight = Integer.parseInt(DOMUtil.getAttribute(media, "height"));

    // The duration text is expected in the form hours:minutes:seconds, with an optional dotted
    // fraction.
    long duration = parseDuration(DOMUtil.getText(DOMUtil.getByPath(linear, "duration")));

    return Collections.singletonList(new ServeAdFetchEntry(adId, creativeId, mediaType, mediaUrl, impressionUrl, errorUrl, mediaWidth, mediaHeight, duration));
  }

  private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
    try {
      factory.setFeature(feature, value);
    } catch (ParserConfigurationException ignored) {
      // parser does not support this feature
    }
  }

  /**
   * If no ad element is found, the text of the root's first child is trimmed and put into the
   * error together with the vendor label, so a vendor's own message in an empty VAST reply is
   * reported.
   */
  Element getAdRoot(Node vastRoot, String vendorLabel) throws Exception {
    Element adRoot = DOMUtil.getByPath(false, vastRoot, "ad");
    if (adRoot == null) {
      Node first = vastRoot.getFirstChild();

      String text = null;
      if (first != null) {
        text = first.getTextContent();
      }

      throw new Exception("no content, " + vendorLabel + " message: '" + (!StringUtils.isBlank(text) ? text.trim() : "") + "'");
    }
    return adRoot;
  }

  private static float validateVersion(String versionStr, float minVersion) throws IllegalArgumentException {
    try {
      float ver = Float.parseFloat(versionStr);
      // Both a parse failure and a version that is too low end in the same catch, which rethrows
      // them as one IllegalArgumentException naming the bad version.
      if (ver < minVersion)
        throw new Exception();

      return ver;
    } catch (Exception e) {
      throw new IllegalArgumentException(String.format("invalid VAST version '%s', %f or higher required", versionStr, minVersion));
    }
  }

  MediaType getMediaType(String mime) throws UnsupportedEncodingException {
    MediaType type = MediaType.getMimeMediaType(mime);
    if (type.isImageOrVideo()) {
      return type;
    }
    throw new UnsupportedEncodingException("unsupported media type: " + mime);
  }

  /**
   * The text must split into exactly three colon parts, and the seconds part is then split on the
   * dot; for example "00:01:30.500" gives ((0*60+1)*60+30)*1000+500 = 90500. The digits after the
   * dot are added as a plain count of milliseconds, and a seconds part with two dots adds none.
   */
  long parseDuration(String durationStr) throws UnsupportedEncodingException {
    String[] parts = durationStr.split(":");
    if (parts.length != 3) {
      throw new UnsupportedEncodingException("unrecognized duration format: '" + durationStr + "'");
    }

    String[] s = parts[2].split("\\.");

    long hours = Long.parseLong(parts[0], 10);
    long minutes = Integer.parseInt(parts[1], 10);
    long seconds = Integer.parseInt(s[0], 10);
    long milliseconds = s.length == 2 ? Long.parseLong(s[1], 10) : 0;

    return ((hours * 60 + minutes) * 60 + seconds) * 1000 + milliseconds;
  }

}
