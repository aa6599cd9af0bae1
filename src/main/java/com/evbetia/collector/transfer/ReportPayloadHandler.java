/*
 * Describes how a report upload body is encoded. It names the stream class, the payload type, and
 * the Content-Type and Content-Encoding values sent with it.
 */
package com.evbetia.collector.transfer;

import java.io.OutputStream;

/**
 * How a report upload's body is encoded: the stream class that wraps the body (it must have a public
 * constructor taking one OutputStream) and the format name sent as the fmt query parameter.
 */
public interface ReportPayloadHandler {
    enum PayloadType {
        GZIP
    }

    Class<? extends OutputStream> getOutputStream();

    PayloadType getType();

    String getContentType();

    String getContentEncoding();
}
