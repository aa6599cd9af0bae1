/*
 * Turns a stream of text into report rows. parseNext consumes the buffer's content, and parseLast
 * is called once after the input ends.
 */
package com.evbetia.collector.data;

import java.io.IOException;
import java.nio.CharBuffer;

/** Reads report rows from text; parseLast returns the row left when the input has ended. */
public interface IReportEntryParser {
    IReportEntry parseNext(CharBuffer cb) throws IOException;

    IReportEntry parseLast() throws IOException;
}
