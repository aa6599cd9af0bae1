/*
 * Extends SAXException so SAX handler methods may throw it; its type tells it apart from real
 * parse errors.
 */
package com.evbetia.player.model.widget.rss;

import org.xml.sax.SAXException;

/**
 * Thrown by the feed handler once it has read as many items as wanted, to stop the parser.
 */
public class RssParseEndException extends SAXException {
	public RssParseEndException() {
		super("rss parse end");
	}
}
