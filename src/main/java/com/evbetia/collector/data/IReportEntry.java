/*
 * A row of a report file. It has a one-char type id and a version, is written as text through
 * writeReportEntry and is filled back from text by parseReportEntry.
 */
package com.evbetia.collector.data;

import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

/** One row of a report file: a type id, the row version, and its text form. */
public interface IReportEntry {
    char getReportTypeId();

    /** The version this class writes. */
    long getReportVersion();

    /** The version the row was read with (or the written version for a new entry). */
    long getReportOriginVersion();

    void writeReportEntry(PrintWriter out) throws IOException;

    /**
     * Receives the version and type id already read from the row, plus a tokenizer positioned on
     * the remaining fields.
     */
    void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException;
}
