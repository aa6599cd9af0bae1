/*
 * Parses an XML audience report from a stream into age-group counts for males and females, kept
 * apart for presence and viewers, and wraps them in a SeemetrixCameraStatus. One SAX reader drives
 * the parse while its content handler is swapped as elements open: RootHandler passes "result" to
 * ResultHandler, which passes "presence" and "viewers" to PartialCameraResultHandler, then
 * "detailed" goes to DetailedHandler and "males" or "females" to MaleFemaleHandler. Each
 * sub-handler keeps its parent and the tag that closes it, and puts the parent back when that tag
 * ends. Any element these handlers do not expect is skipped whole by an IgnoreHandler. Counts are
 * written into this instance's result field.
 */
package com.evbetia.player.app.event.camera.seemetrix;

import com.evbetia.player.app.event.camera.IAudienceRresultParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SeemetrixParser implements IAudienceRresultParser {

    @Override
    public SeemetrixCameraStatus parse(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        // The factory and parser are built on the first call and held in static fields, so later
        // calls on any instance reuse the same parser.
        if (saxParserFactory == null){
            saxParserFactory = SAXParserFactory.newInstance();
        }
        if (saxParser == null){
            saxParser = saxParserFactory.newSAXParser();
        }
        // The handlers switch content handlers on this reader, so they rely on it being the reader
        // that saxParser.parse drives.
        XMLReader xmlReader = saxParser.getXMLReader();
        try {
            // Both features keep the parser from loading entities declared as external in a
            // DOCTYPE; if the first call is rejected the second is not tried, and the exception is
            // dropped so parsing goes on with the parser's defaults.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // parser does not support these features
        }
        // RootHandler is only the first handler; parse returns once the document ends, by which
        // time the handler chain has written every count it found into result.
        saxParser.parse(stream, new RootHandler(xmlReader));
        // result is not reset between calls, so on a second parse with this instance a count
        // missing from the new document keeps its earlier value.
        return new SeemetrixCameraStatus(result);
    }

    private static SAXParserFactory saxParserFactory = null;
    private static SAXParser saxParser = null;
    /**
     * Created with every nested object in place (Result builds Presence and Viewers, each of which
     * builds Males and Females), so the handlers never find a null target.
     */
    private Result result = new Result();

    /**
     * Takes over an unwanted element with everything inside it, drops all its events, and returns
     * control when an end tag with the element's name arrives.
     */
    public class IgnoreHandler extends SubHandler {

        public IgnoreHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
            super(xmlReader, endTag, parentHandler);
        }

    }
    public static class SubHandler extends DefaultHandler {

        public final String endTag;
        public final DefaultHandler parentHandler;
        public final XMLReader xmlReader;

        public SubHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
            this.endTag = endTag;
            this.parentHandler = parentHandler;
            this.xmlReader = xmlReader;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // ignore all tags
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // Only the qualified name is compared, so a prefixed tag such as "x:males" does not
            // close a handler waiting for "males".
            if (qName.equals(endTag)) {
                // change back to parent handler
                xmlReader.setContentHandler(parentHandler);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // ignore all characters
        }
    }

    public static class SexResult {
        public int children = 0;
        public int youngs = 0;
        public int adults = 0;
        public int seniors = 0;
    }

    public class Males extends SexResult {}
    public class Females extends SexResult {}

    /**
     * Writes the four age counts into the SexResult it was given, which is the Males or Females
     * object held by a PartialCameraResult.
     */
    public class MaleFemaleHandler extends SubHandler {
        public boolean children = false;
        public boolean adults = false;
        public boolean seniors = false;
        public boolean youngs = false;
        public SexResult sexResult = null;
        private final StringBuilder text = new StringBuilder();

        public MaleFemaleHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, SexResult sexResult) {
            super(xmlReader, endTag, parentHandler);
            this.sexResult = sexResult;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // Clears the buffer at every start tag so each count starts empty.
            text.setLength(0);
            if(qName.equals("children")) {
                children = true;
            } else if(qName.equals("youngs")) {
                youngs = true;
            } else if(qName.equals("adults")) {
                adults = true;
            } else if(qName.equals("seniors")) {
                seniors = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // Restores the parent when qName equals endTag ("males" or "females"); the age tags
            // never match, so this handler stays active while they are read.
            super.endElement(uri, localName, qName);
            if(qName.equals("children")) {
                children = false;
                // Empty text leaves the earlier value, which is 0 unless set before.
                if (text.length() > 0) sexResult.children = Integer.parseInt(text.toString());
            }
            if(qName.equals("youngs")) {
                youngs = false;
                if (text.length() > 0) sexResult.youngs = Integer.parseInt(text.toString());
            } else if(qName.equals("adults")) {
                adults = false;
                if (text.length() > 0) sexResult.adults = Integer.parseInt(text.toString());
            } else if(qName.equals("seniors")) {
                seniors = false;
                if (text.length() > 0) sexResult.seniors = Integer.parseInt(text.toString());
            }
        }

        /**
         * A tag's text may arrive in several pieces, so it is collected here and parsed at the
         * closing tag. Integer.parseInt throws NumberFormatException on text such as " 12", and
         * that exception leaves parse(). For example, "<adults>12</adults>" sets adults to 12.
         */
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // Whitespace between the age tags arrives while no flag is set, so it never enters the
            // buffer.
            if(children || youngs || adults || seniors) {
                text.append(ch, start, length);
            }
        }
    }

    /**
     * Only "males" and "females" get a new handler; events from any other child of "detailed"
     * reach this handler and are dropped by the inherited methods.
     */
    public class DetailedHandler extends SubHandler {
        public PartialCameraResult partialCameraResult;

        public DetailedHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
            super(xmlReader, endTag, parentHandler);
            this.partialCameraResult = partialCameraResult;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if(qName.equals("males")) {
                xmlReader.setContentHandler(new MaleFemaleHandler(xmlReader, "males", this, partialCameraResult.males));
            } else if(qName.equals("females")) {
                xmlReader.setContentHandler(new MaleFemaleHandler(xmlReader, "females", this, partialCameraResult.females));
            }
        }
    }

    public class PartialCameraResult {
        public Males males = null;
        public Females females = null;

        public PartialCameraResult() {
            males = new Males();
            females = new Females();
        }
    }

    /**
     * Only the "detailed" child is read; every other child goes to an IgnoreHandler.
     */
    public class PartialCameraResultHandler extends SubHandler {
        public PartialCameraResult partialCameraResult;

        public PartialCameraResultHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
            super(xmlReader, endTag, parentHandler);
            this.partialCameraResult = partialCameraResult;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if(qName.equals("detailed")) {
                xmlReader.setContentHandler(new DetailedHandler(xmlReader, "detailed", this, partialCameraResult));
            } else {
                xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
            }
        }
    }

    /**
     * These subclasses add no members; they only tell the two groups apart by type.
     */
    public class Presence extends PartialCameraResult{}
    public class Viewers extends PartialCameraResult{}

    public class Result {
        public Presence presense = null;
        public Viewers viewers = null;

        public Result() {
            presense = new Presence();
            viewers = new Viewers();
        }

    }

    /**
     * Bottom of the handler chain: if the document element is not "result", the whole document
     * goes to an IgnoreHandler and every count stays 0.
     */
    public class RootHandler extends DefaultHandler {

        public XMLReader xmlReader;
        public RootHandler(XMLReader xmlReader) {
            this.xmlReader = xmlReader;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            if (qName.equals("result")) {
                xmlReader.setContentHandler(new ResultHandler(xmlReader, "result", this));
            }else{
                xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
            }
        }
    }

    /**
     * Sends "presence" into result.presense and "viewers" into result.viewers; any other child is
     * skipped.
     */
    public class ResultHandler extends SubHandler {

        public ResultHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
            super(xmlReader, endTag, parentHandler);
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            if(qName.equals("presence")) {
                xmlReader.setContentHandler(new PartialCameraResultHandler(xmlReader, "presence", this, result.presense));
            } else if(qName.equals("viewers")) {
                xmlReader.setContentHandler(new PartialCameraResultHandler(xmlReader, "viewers", this, result.viewers));
            } else {
                xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
            }
        }
    }
}
