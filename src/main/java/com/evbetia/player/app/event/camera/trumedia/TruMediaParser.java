/*
 * Reads the camera's XML status with SAX into a Result tree and returns it as a
 * TruMediaCameraStatus. The handlers work like a stack by swapping the XMLReader's content
 * handler. Each sub handler is given the tag that ends it and its parent handler, and it hands
 * control back when that closing tag arrives. Data flows from the root through Ad, then Presence
 * or Viewers, then General, Detailed, Males or Females, and finally the Children, Adults and
 * Seniors counts. IgnoreHandler skips elements that are not on this path. The SAX factory and
 * parser are static: they are created on the first parse and reused by every instance. Result
 * belongs to each instance.
 */
package com.evbetia.player.app.event.camera.trumedia;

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

public class TruMediaParser implements IAudienceRresultParser {

        /**
         * Counts default to 0, so a count element missing from the XML leaves 0 in the status.
         */
        public static class SexResult {
                public int adults               =0;
                public int children             =0;
                public int seniors              =0;
        }

        /**
         * These are non-static inner classes, so they can only be created through an enclosing
         * TruMediaParser instance, as PartialCameraResult's constructor does.
         */
        public class Males extends SexResult { }
        public class Females extends SexResult { }
        
        /**
         * The constructor always creates both halves, so handlers can write into males and females
         * without null checks.
         */
        public class PartialCameraResult { 
                public Males males              =null;
                public Females females          =null;
                
                public PartialCameraResult() {
                        males = new Males();
                        females = new Females();
                }
        }

        public class Viewers extends PartialCameraResult { 
                public Viewers() { super(); }
        }
        
        public class Presence extends PartialCameraResult { 
                public Presence() { super(); }
        }

        /**
         * Root of the parsed data. It is created once with the parser instance, and AdHandler
         * writes presence and viewer counts into it.
         */
        public class Result {
                public Presence presense        =null;
                public Viewers viewers          =null; 
                
                public Result() { 
                        presense = new Presence();
                        viewers = new Viewers();
                }  
        }

        /**
         * Created lazily by parse and shared by all TruMediaParser instances.
         */
        private static SAXParserFactory         saxParserFactory = null;
        private static SAXParser                        saxParser        = null;
        
        private Result result = new Result();

        @Override
        public TruMediaCameraStatus parse(final InputStream in) throws 
                ParserConfigurationException, SAXException, IOException 
        {       
                if (saxParserFactory == null) {
                        saxParserFactory = SAXParserFactory.newInstance();
                        try {
                                // Turns off external general and parameter entities. If the
                                // factory rejects either feature, the exception is swallowed and
                                // parsing goes on.
                                saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (Exception e) {
                                // the parser does not support these features; go on with its defaults
                        }
                }
                
                if (saxParser == null) {
                        saxParser = saxParserFactory.newSAXParser();
                }
                
                // The sub handlers call setContentHandler on this reader to route later SAX events
                // to themselves and then back to their parent. That is why each handler holds a
                // reference to the reader.
                XMLReader xmlReader = saxParser.getXMLReader();
                saxParser.parse(in, new RootHandler(xmlReader));
                
                // Runs only after a successful parse. Any ParserConfigurationException,
                // SAXException or IOException from parsing propagates to the caller.
                return new TruMediaCameraStatus(result);
        }
        
        /**
         * Base for the nested handlers. A sub handler is installed while its opening tag is being
         * handled, so it sees only the events inside that element plus the element's own closing
         * tag. By default it ignores start tags and text.
         */
        public static class SubHandler extends DefaultHandler {

                public final XMLReader xmlReader;
                public final String endTag;
                public final DefaultHandler parentHandler;
                
                public SubHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) { 
                        this.endTag = endTag; 
                        this.parentHandler = parentHandler; 
                        this.xmlReader = xmlReader; 
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException { }
                @Override
                public void endElement (String uri, String localName, String qName) throws SAXException {
                        // Restores the parent, so the parent receives every event after this
                        // closing tag.
                        if (qName.equals(endTag)) {
                                xmlReader.setContentHandler(parentHandler);
                        }
                }
                @Override
                public void characters(char ch[], int start, int length) throws SAXException { }
        }

        /**
         * endTag is the name of the skipped element, so its whole subtree is consumed. In
         * <Foo><Bar/></Foo>, the start and end of Bar are ignored, and the end of Foo returns
         * control to the parent.
         */
        public class IgnoreHandler extends SubHandler {
        
                public IgnoreHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
                        super(xmlReader, endTag, parentHandler);
                }
        }

        public class MaleFemaleHandler extends SubHandler {
        
                /**
                 * These flags mark that a count element is open, so characters collects text only
                 * inside Children, Adults or Seniors.
                 */
                public boolean children = false;
                public boolean adults   = false;
                public boolean seniors  = false;
                
                public SexResult sexResult = null;
                
                private final StringBuilder text = new StringBuilder();
                
                public MaleFemaleHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, SexResult sexResult) {
                        super(xmlReader, endTag, parentHandler);
                        this.sexResult = sexResult;
                }
                
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        // Clears the buffer at every start tag, so text from the previous count
                        // element is not joined to the next one.
                        text.setLength(0);
                        if (qName.equals("Children")) {
                                children = true;
                        } else if (qName.equals("Adults")) {
                                adults = true;
                        } else if (qName.equals("Seniors")) {
                                seniors = true;
                        }
                }
                @Override
                public void endElement (String uri, String localName, String qName) throws SAXException {
                        // Called first so that the closing Males or Females tag hands control
                        // back. The count tags never match endTag, so they fall through to the
                        // branches below.
                        super.endElement(uri, localName, qName);
                        if (qName.equals("Children")) {
                                children = false;
                                // Empty text leaves the earlier value, normally 0.
                                // Integer.parseInt does not trim, so text such as " 4 " or any
                                // non-numeric text throws NumberFormatException and ends the
                                // parse. <Children>4</Children> sets children to 4.
                                if (text.length() > 0) sexResult.children = Integer.parseInt(text.toString());
                        } else if (qName.equals("Adults")) {
                                adults = false;
                                if (text.length() > 0) sexResult.adults = Integer.parseInt(text.toString());
                        } else if (qName.equals("Seniors")) {
                                seniors = false;
                                if (text.length() > 0) sexResult.seniors = Integer.parseInt(text.toString());
                        }       
                }
                @Override
                public void characters(char ch[], int start, int length) throws SAXException {
                        if (children || adults || seniors) {
                                // A count may arrive in several calls, so the text is
                                // collected here and parsed at the element's closing tag.
                                text.append(ch, start, length);
                        }               
                }
        }
        
        /**
         * Sends Males and Females to their halves of the partial result. Other child elements get
         * no IgnoreHandler here, so their events reach this handler directly, and only the closing
         * Detailed tag ends it.
         */
        public class DetailedHandler extends SubHandler {
                
                public PartialCameraResult partialCameraResult = null;
                
                public DetailedHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
                        super(xmlReader, endTag, parentHandler);
                        this.partialCameraResult = partialCameraResult;
                }
                
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        if (qName.equals("Males")) {
                                // Passes this as the parent, so the closing Males or Females tag
                                // returns control to this DetailedHandler.
                                xmlReader.setContentHandler(
                                        new MaleFemaleHandler(xmlReader, "Males", this, partialCameraResult.males));
                        } else if (qName.equals("Females")) {
                                xmlReader.setContentHandler(
                                        new MaleFemaleHandler(xmlReader, "Females", this, partialCameraResult.females));
                        }               
                }
        }
        
        /**
         * Inside General, only Detailed is read. Every other child element is skipped whole
         * through an IgnoreHandler whose end tag is that element's name.
         */
        public class GeneralHandler extends SubHandler {
        
                public PartialCameraResult partialCameraResult = null;
                
                public GeneralHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
                        super(xmlReader, endTag, parentHandler);
                        this.partialCameraResult = partialCameraResult;
                }
        
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        if (qName.equals("Detailed")) {
                                xmlReader.setContentHandler(
                                        new DetailedHandler(xmlReader, "Detailed", this, partialCameraResult));         
                        } else {
                                xmlReader.setContentHandler(
                                        new IgnoreHandler(xmlReader, qName, this));
                        }
                }
        }

        /**
         * Used for both Presence and Viewers. Only the General child is followed into; every other
         * child is skipped.
         */
        public class PartialCameraResultHandler extends SubHandler {
        
                public PartialCameraResult partialCameraResult = null;

                public PartialCameraResultHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
                        super(xmlReader, endTag, parentHandler);
                        this.partialCameraResult = partialCameraResult;
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        if (qName.equals("General")) {
                                xmlReader.setContentHandler(
                                        new GeneralHandler(xmlReader, "General", this, partialCameraResult));
                        } else {
                                xmlReader.setContentHandler(
                                        new IgnoreHandler(xmlReader, qName, this));
                        }
                }
        }

        /**
         * Links each section to its half of the enclosing parser's result: Presence fills
         * result.presense and Viewers fills result.viewers. This is why the class is not static.
         */
        public class AdHandler extends SubHandler {

                public AdHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
                        super(xmlReader, endTag, parentHandler);
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        if (qName.equals("Presence")) {
                                xmlReader.setContentHandler(
                                        new PartialCameraResultHandler(xmlReader, "Presence", this, result.presense));
                        } else if (qName.equals("Viewers")) {
                                xmlReader.setContentHandler(
                                        new PartialCameraResultHandler(xmlReader, "Viewers", this, result.viewers));
                        } else {
                                xmlReader.setContentHandler(
                                        new IgnoreHandler(xmlReader, qName, this));
                        }
                }
        }
        
        /**
         * The starting handler. Ad is handed to AdHandler, and any element other than Ad or PROM
         * is skipped with its subtree.
         */
        public class RootHandler extends DefaultHandler {

                public XMLReader xmlReader;
                
                public RootHandler(XMLReader xmlReader) {
                        this.xmlReader = xmlReader;
                }
        
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        if (qName.equals("Ad")) {
                                xmlReader.setContentHandler(
                                        new AdHandler(xmlReader, "Ad", this));
                        } else if (!qName.equals("PROM")) {
                                xmlReader.setContentHandler(
                                        new IgnoreHandler(xmlReader, qName, this));
                        }
                }
        }
}
