/*
 * Encodes report uploads with gzip. The body goes through GZIPOutputStream and is sent as an
 * opaque byte stream whose Content-Encoding is gzip.
 */
package com.evbetia.collector.transfer.impl;

import com.evbetia.collector.transfer.ReportPayloadHandler;

import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/** Report bodies compressed with gzip. */
public class ReportGzipPayloadHandler implements ReportPayloadHandler {
    @Override
    public Class<? extends OutputStream> getOutputStream() {
        return GZIPOutputStream.class;
    }

    @Override
    public PayloadType getType() {
        return PayloadType.GZIP;
    }

    @Override
    public String getContentType() {
        // Sent together with the gzip encoding returned below, so the receiver decompresses the
        // body before it reads the rows.
        return "application/octet-stream";
    }

    @Override
    public String getContentEncoding() {
        return "gzip";
    }
}
