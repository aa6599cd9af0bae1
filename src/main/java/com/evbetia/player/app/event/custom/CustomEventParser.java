/*
 * Turns an XML response into a list of event codes. parse builds a SAX parser on first use and
 * keeps it in a static field for later calls. Each call streams the input through a fresh Handler,
 * whose element callback collects the code attribute of each event element in document order.
 */
package com.evbetia.player.app.event.custom;

import com.evbetia.player.app.conf.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CustomEventParser {
    private static SAXParser parser = null;

    /**
     * Returns codes in the order their event elements appear, with duplicates kept. A document
     * with no such elements gives an empty list, and a malformed document propagates a
     * SAXException.
     */
    public List<String> parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        if (parser == null) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // keep external entities out of the parsed documents where the parser supports it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException | SAXException ignored) {
            }
            // Reached even when either feature is unsupported, because the catch above swallows
            // that failure.
            parser = factory.newSAXParser();
        }
        // A new handler per call keeps each result list separate, while the parser itself is
        // shared across calls.
        Handler handler = new Handler();
        parser.parse(in, handler);

        return handler.getEvents();
    }

    public static class Handler extends DefaultHandler {

        List<String> events = new ArrayList<String>();

        public List<String> getEvents() {
            return events;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            AppContext.logger().trace(this, "CustomParser - parse:  uri - '" + uri + "' , localName - " + localName + "' , qName - '" + qName + "' , attributes - '" + attributes + "'");

            // Matching compares the qualified name exactly, so a prefixed tag such as x:event is
            // not counted. An event element without a code attribute is skipped.
            if (qName.equals("event")) {
                String event = attributes.getValue("code");
                if (event != null) {
                    // add event
                    events.add(event);
                }
            }
        }
    }
}
