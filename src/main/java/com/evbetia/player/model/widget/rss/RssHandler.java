/*
 * SAX content handler that builds an RssFeed from RSS or Atom markup. Each item or entry start
 * creates an RssItem linked to the feed. Text collected by characters is trimmed at the element's
 * end and routed either to feed fields while no item has begun, or through a setter map to the
 * current item. Media RSS content and enclosure tags supply image and video urls from their
 * attributes. When the item limit is reached it ends the document and throws RssParseEndException,
 * which RssReader catches to stop parsing early.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.MediaType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
	private static final String MRSS_NAMESPACE_HTTP = "http://search.yahoo.com/mrss/";
    private static final String MRSS_NAMESPACE_HTTPS = "https://search.yahoo.com/mrss/";

    public interface ItemFieldSetter {
		void set(RssItem item, String value);
	}

	/**
	 * Never invoked here: endElement compares setters by identity and sends values mapped to this
	 * one to the date parser instead.
	 */
	private static ItemFieldSetter itemDateSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String value) {
			throw new NotImplementedException("");
		}
	};
	private static ItemFieldSetter itemTitleSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String value) {
			item.setTitle(value);
		}
	};
	private static ItemFieldSetter itemContentSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String value) {
			item.setContent(value);
		}
	};
	private static ItemFieldSetter itemIdSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String value) {
			item.setId(value);
		}
	};
	/**
	 * Keys are lowercase element names as endElement computes them, so pubDate and pubdate both
	 * match, while prefixed names such as media:title do not.
	 */
	private static Map<String,ItemFieldSetter> itemSetters = new HashMap<String, ItemFieldSetter>();

	static {
		itemSetters.put("id", itemIdSetter);
		itemSetters.put("guid", itemIdSetter);
		itemSetters.put("title", itemTitleSetter);
		itemSetters.put("content", itemContentSetter);
		itemSetters.put("description", itemContentSetter);
		itemSetters.put("pubdate", itemDateSetter);
		itemSetters.put("updated", itemDateSetter);
	}

	private RssFeed rssFeed;
	private RssItem rssItem;
	/**
	 * Cleared at every element start, so at an end tag it holds only text seen since the last
	 * start tag.
	 */
	private StringBuilder stringBuilder = new StringBuilder();
	int itemCount = 0;
	Map<String, Long> setterTimes = new HashMap<String, Long>();

	int maxElements;
	RssDateParser dateParser;

	public RssHandler(int maxElements, RssDateParser rssDateParser) {
		this.maxElements = maxElements;
        this.dateParser = rssDateParser;
	}

	@Override
	public void startDocument() {
		AppContext.logger().trace(this, "RSS startDocument");
		rssFeed = new RssFeed();
	}

	public RssFeed getResult() {
		return rssFeed;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Only the first media url of each kind is kept per item; a content element whose
		// attributes fit neither kind adds nothing.
		if (isMrssNamespace(uri) && localName.equals("content")) {
			String imageUrl = getImageUrl(attributes);
			if (rssItem != null && rssItem.getImageUrl() == null && imageUrl != null) {
				rssItem.setImageUrl(imageUrl);
			}
			String videoUrl = getVideoUrl(attributes);
			if (rssItem != null && rssItem.getVideoUrl() == null && videoUrl != null) {
				rssItem.setVideoUrl(videoUrl);
			}
		}
        // Enclosures are matched by local name in any namespace and can only supply a video url.
        if (localName.equals("enclosure")) {
            String videoUrl = getVideoUrl(attributes);
            if (rssItem != null && rssItem.getVideoUrl() == null && videoUrl != null) {
                rssItem.setVideoUrl(videoUrl);
            }
        }
		stringBuilder.setLength(0);
		if (qName.equals("item") || qName.equals("entry")) {
			if (rssFeed != null) {
				// Example: with a limit of 10, the eleventh item start ends the document and
				// aborts the parse, so at most 10 items are added.
				if (itemCount >= maxElements) {
					endDocument();
					throw new RssParseEndException();
				}
				itemCount++;
				rssItem = new RssItem();
				rssItem.setFeed(rssFeed);
				rssFeed.addRssItem(rssItem);
			}
		}
	}

	private boolean isMrssNamespace(String uri) {
		return MRSS_NAMESPACE_HTTP.equals(uri) || MRSS_NAMESPACE_HTTPS.equals(uri);
	}

	/**
	 * The medium attribute is tested first, then the MIME type, then the file name. Whichever
	 * attribute is present decides the result, even when it rejects the url.
	 */
	private String getVideoUrl(Attributes attr) {
		String url = attr.getValue("url");
		if (StringUtils.isBlank(url)) return null;
        url = url.trim();
		String medium = attr.getValue("medium");
		if (medium != null) {
			if ("video".equalsIgnoreCase(medium) || "enclosure".equalsIgnoreCase(medium)) {
                return url;
            } else
                return null;
		}
		String type = attr.getValue("type");
		if (type != null)
			return type.startsWith("video") ? url : null;
		return MediaType.isVideoFileName(url) ? url : null;
	}

	private String getImageUrl(Attributes attr) {
		String url = attr.getValue("url");
		if (StringUtils.isBlank(url)) return null;
        url = url.trim();
        String medium = attr.getValue("medium");
		if (medium != null) {
			// Unlike the video test, the medium here must be exactly the lowercase word image, and
			// the type must start with image/.
			return medium.equals("image") ? url : null;
		}
		String type = attr.getValue("type");
		if (type != null)
			return type.startsWith("image/") ? url : null;
		return MediaType.isImageFileName(url) ? url : null;
	}

	public void characters(char[] ch, int start, int length) {
		stringBuilder.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName == null || qName.isEmpty()) {
			return;
		}
		String lowerName = qName.toLowerCase(Locale.getDefault());
		// Feed-level fields are taken only before the first item; rssItem then stays set, so later
		// title or link elements go to the current item.
		if (rssFeed != null && rssItem == null) {
			if (lowerName.equals("link")) {
				rssFeed.setLink(getCurrentString());
			} else if (lowerName.equals("title")) {
				rssFeed.setTitle(getCurrentString());
			} else if (lowerName.equals("url")) {
				rssFeed.setImageUrl(getCurrentString());
			}
		} else if (rssItem != null) {
			ItemFieldSetter setter = itemSetters.get(lowerName);
			if (setter != null) {
				String value = getCurrentString();
				if (setter != itemDateSetter) {
					setter.set(rssItem, value);
				} else {
					// Dates go through the shared parser with its current-time fallback, so every
					// item that has a date element gets a non-null date.
					rssItem.setPubDate(dateParser.parseDateString(value));
				}
			}
		}
	}

	/**
	 * Trims the shared buffer in place rather than a copy.
	 */
	private String getCurrentString() {
		while (stringBuilder.length() > 0 && Character.isWhitespace(stringBuilder.charAt(0)))
			stringBuilder.replace(0, 1, "");
		while (stringBuilder.length() > 0 && Character.isWhitespace(stringBuilder.charAt(stringBuilder.length() - 1)))
			stringBuilder.replace(stringBuilder.length() - 1, stringBuilder.length(), "");
		return stringBuilder.toString();
	}
}
