/*
 * Parses a feed stream into an RssFeed with a namespace-aware SAX parser and RssHandler. Before
 * parsing, it peeks at the first bytes to read the encoding named in the XML declaration. It then
 * picks a Charset: a standard one, then one of the extra charsets from Strings, then the platform
 * default, with UTF-8 as the name when none is declared. The parser gets a character reader in
 * that charset. The stream must support mark and reset, and read closes it before returning.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssReader {

    private static final char XML_START = '<';
    private static final char XML_END = '>';
    private static final char XML_DEF = '?';

    public static RssFeed read(InputStream inputStream, int maxElements, RssDateParser dateParser) throws SAXException, IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // external entities of the downloaded feed are not resolved, where the parser allows it
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (SAXException ignored) {
            }
            try {
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            RssHandler handler = new RssHandler(maxElements, dateParser);

            try {
                // The peek resets the stream before returning, so the reader below decodes from
                // the start of the content.
                String encodingCharsetName = preloadEncodingCharset(inputStream);
                if (encodingCharsetName != null) {
                    encodingCharsetName = encodingCharsetName.toUpperCase(Locale.ROOT);
                } else {
                    encodingCharsetName = "UTF-8";
                }
                Charset charset = null;
                if (Charset.isSupported(encodingCharsetName)) {
                    try {
                        charset = Charset.forName(encodingCharsetName);
                    } catch (Exception ignored) {
                    }
                }
                if (charset == null && Strings.isExtraCharsetSupported(encodingCharsetName)) {
                    try {
                        charset = Strings.getExtraCharset(encodingCharsetName);
                    } catch (Exception ignored) {
                    }
                }
                // The platform default is the last resort when neither lookup yields a charset for
                // the name.
                if (charset == null)
                    charset = Charset.defaultCharset();


                InputSource input = new InputSource(new BufferedReader(new InputStreamReader(inputStream, charset)));
                reader.setContentHandler(handler);
                try {
                    reader.parse(input);
                } catch (RssParseEndException ignored) {
                }
            } finally {
                inputStream.close();
            }

            return handler.getResult();
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured surfaces as a plain SAXException with no message
            // or cause.
            throw new SAXException();
        }
    }

    private static String preloadEncodingCharset(InputStream in) throws IOException {
        boolean hasBOM = Strings.skipBOM(in);
        byte[] data = new byte[64];
        // Only the first 64 bytes after the mark are inspected for the declaration.
        in.mark(data.length);
        int bufPos = Strings.readStream(in, data);
        int startPos = 0;
        // The bufPos - 4 bound keeps every two-byte look-ahead inside the bytes actually read,
        // short streams included.
        while (startPos < bufPos - 4 && Character.isWhitespace((char) data[startPos]))
            ++startPos;
        while (startPos < bufPos - 4 && !(data[startPos] == XML_START && data[startPos + 1] == XML_DEF))
            ++startPos;
        int endPos = startPos+1;
        while (endPos < bufPos - 4 && !(data[endPos] == XML_DEF && data[endPos + 1] == XML_END))
            ++endPos;
        String encoding = null;
        // Example: for <?xml version="1.0" encoding="ISO-8859-1"?> the slice starts at <?, the
        // scan skips the opening quote and stops at the closing one, giving ISO-8859-1, which read
        // then upper-cases.
        if (startPos < bufPos - 4) {
            String xmlDef = new String(data, startPos, endPos-startPos);
            final String ENCODING = "encoding=";
            startPos = xmlDef.indexOf(ENCODING);
            if (startPos >= 0 && startPos < xmlDef.length() - 4) {
                startPos += ENCODING.length();
                char openChar = xmlDef.charAt(startPos);
                if (openChar == '\'' || openChar == '"')
                    ++startPos;
                endPos = startPos;
                while (endPos < xmlDef.length() - 1 && (Character.isJavaIdentifierPart(xmlDef.charAt(endPos)) || xmlDef.charAt(endPos) == '-'))
                    ++endPos;
                encoding = xmlDef.substring(startPos, endPos);
            }
        }

        // Returns to the mark, undoing the 64-byte read so the parser sees the declaration itself.
        in.reset();
        if (hasBOM)
            Strings.skipBOM(in);
        return encoding;
    }
}
