/*
 * Stand-in for ksoap2-android (org.ksoap2), which no registry here serves: posts a SOAP envelope
 * to a URL with HttpURLConnection and reads the answered envelope (also the Fault that comes with
 * an HTTP error status).
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeoutMillis) {
        this.url = url;
        this.timeout = timeoutMillis;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        // Only a SoapSerializationEnvelope is accepted: any other SoapEnvelope fails here with a
        // ClassCastException, whereas ksoap2 writes and parses any SoapEnvelope.
        SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        soap.write(request);
        byte[] body = request.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            if (envelope.version == SoapEnvelope.VER12) {
                connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8"
                        + (soapAction != null ? ";action=\"" + soapAction + "\"" : ""));
            } else {
                connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
                connection.setRequestProperty("SOAPAction", "\"" + (soapAction != null ? soapAction : "") + "\"");
            }
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream response = in) {
                soap.parse(response);
            } catch (XmlPullParserException e) {
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " from " + url, e);
                }
                throw e;
            }
        } finally {
            connection.disconnect();
        }
    }
}
