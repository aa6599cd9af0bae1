/*
 * Stand-in for ksoap2-android (org.ksoap2), which no registry here serves: writes bodyOut (a
 * SoapObject tree) as a SOAP envelope and reads an answered envelope into bodyIn (a SoapObject
 * tree, or a SoapFault). Child elements are written without a namespace, or in their parent's
 * namespace when dotNet is set.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The first property of the answered body element (e.g. the "return" of a response), null when
     * it has none; a Fault is thrown.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject body = (SoapObject) bodyIn;
        // Only the first property is ever answered. ksoap2 itself answers a Vector of all the
        // properties when the body has more than one, so a caller reading a response with several
        // parts sees just its first part here.
        return body.getPropertyCount() > 0 ? body.getProperty(0) : null;
    }

    public void write(OutputStream out) throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("v", env);
        xml.setPrefix("i", XSI);
        xml.setPrefix("d", XSD);
        xml.startTag(env, "Envelope");
        xml.startTag(env, "Body");
        if (bodyOut instanceof SoapObject) {
            SoapObject body = (SoapObject) bodyOut;
            writeObject(xml, body.getNamespace(), body.getName(), body);
        }
        xml.endTag(env, "Body");
        xml.endTag(env, "Envelope");
        xml.endDocument();
        xml.flush();
    }

    private void writeObject(XmlSerializer xml, String namespace, String name, SoapObject object) throws IOException {
        xml.startTag(namespace != null ? namespace : "", name);
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo info = object.getPropertyInfo(i);
            String childNamespace = info.namespace != null ? info.namespace : (dotNet ? namespace : null);
            Object value = info.getValue();
            if (value instanceof SoapObject) {
                writeObject(xml, childNamespace, info.name, (SoapObject) value);
            } else {
                String ns = childNamespace != null ? childNamespace : "";
                // No xsi:type attribute is written for a primitive value, while ksoap2 writes one
                // unless its implicitTypes flag is set.
                xml.startTag(ns, info.name);
                if (value == null) {
                    xml.attribute(XSI, "nil", "true");
                } else {
                    xml.text(value.toString());
                }
                xml.endTag(ns, info.name);
            }
        }
        xml.endTag(namespace != null ? namespace : "", name);
    }

    /** Reads an envelope; bodyIn becomes the Body's first element, or a SoapFault. */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Envelope");
        bodyIn = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (!"Body".equals(parser.getName())) {
                // Everything but the Body is skipped, the Header included, whereas ksoap2 reads
                // the Header's elements into headerIn.
                skip(parser);
                continue;
            }
            if (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("Fault".equals(parser.getName())) {
                    bodyIn = readFault(parser);
                } else {
                    bodyIn = readElement(parser);
                }
                while (parser.next() != XmlPullParser.END_TAG || !"Body".equals(parser.getName())) {
                    if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                        throw new XmlPullParserException("unterminated Body");
                    }
                }
            }
            return;
        }
    }

    private SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        Object fault = readElement(parser);
        String code = null;
        String reason = null;
        if (fault instanceof SoapObject) {
            SoapObject f = (SoapObject) fault;
            for (int i = 0; i < f.getPropertyCount(); i++) {
                PropertyInfo info = f.getPropertyInfo(i);
                if ("faultcode".equals(info.name) || "Code".equals(info.name)) {
                    code = text(info.getValue());
                } else if ("faultstring".equals(info.name) || "Reason".equals(info.name)) {
                    reason = text(info.getValue());
                }
            }
        }
        // Only the code and the reason text are kept. The detail and faultactor of the Fault are
        // dropped, and a SOAP 1.2 Fault does not become a SoapFault12 as it does in ksoap2.
        return new SoapFault(code, reason);
    }

    /** The text of a primitive, or of the first text found below a SOAP 1.2 Code/Reason element. */
    private static String text(Object value) {
        while (value instanceof SoapObject && ((SoapObject) value).getPropertyCount() > 0) {
            value = ((SoapObject) value).getProperty(0);
        }
        return value != null ? value.toString() : null;
    }

    /** On the element's start tag; returns on its end tag. */
    private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                String childNamespace = parser.getNamespace();
                String childName = parser.getName();
                object.properties.add(new PropertyInfo(childNamespace, childName, readElement(parser)));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unterminated element " + name);
            }
        }
        if (object != null) {
            return object;
        }
        // Every text-only element becomes a SoapPrimitive of its text, whatever its xsi:type says.
        // ksoap2 reads xsd:int, xsd:long and xsd:boolean values into Integer, Long and Boolean
        // objects.
        return nil ? null : new SoapPrimitive(namespace, name, text.toString());
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unterminated element");
            }
        }
    }
}
