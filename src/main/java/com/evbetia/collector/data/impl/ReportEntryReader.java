/*
 * Reads report entries one at a time from a plain or gzip-compressed character stream and hands
 * chunks of decoded text to an IReportEntryParser. The constructors open or wrap the source and
 * size a single CharBuffer. readEntry then alternates between asking the parser for an entry from
 * the buffered text and refilling the buffer from the stream, and at end of stream it asks the
 * parser for a last entry. close only closes a stream that this class opened from a file.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Media report stream parsing utility class
 *
 */
public class ReportEntryReader implements Closeable {

	public static int MAX_BUF_SIZE = 1024*64;

	/**
	 * Decodes with the platform default charset and wraps the gzip stream when the source is
	 * compressed.
	 */
	public InputStreamReader input;

	/**
	 * Set only by createFileStream, so a reader built from a caller's stream leaves it null and
	 * close does nothing.
	 */
	public InputStream fileStream;

	public int bufSize = MAX_BUF_SIZE;

	/**
	 * Its position and limit mark the text that has not yet been given to the parser.
	 */
	public CharBuffer data;

	public IReportEntryParser entryParser;


	public ReportEntryReader( InputStream source, boolean isZipped, IReportEntryParser parser ) throws IOException {
		init( source, isZipped, MAX_BUF_SIZE, parser );
	}

	public ReportEntryReader( InputStream source, IReportEntryParser parser ) throws IOException {
		// Assumes the stream is gzip compressed.
		this(source,true,parser);
	}

	public ReportEntryReader( File zipFile, IReportEntryParser parser ) throws IOException {
		// Assumes the file is gzip compressed.
		this(zipFile,parser,true);
	}

	public ReportEntryReader( String sourcePath, IReportEntryParser parser ) throws IOException {
		this(new File(sourcePath),parser);
	}

	public ReportEntryReader( File zipFile, IReportEntryParser parser, boolean isZipped ) throws IOException {

		// At most MAX_BUF_SIZE / 8, which is 8192 by default, or the whole file length if that is
		// smaller; a 1000-byte file gives 1000.
		int fileBufSize = zipFile.length() < MAX_BUF_SIZE / 8 ? (int)zipFile.length() : MAX_BUF_SIZE / 8;

		// Eight times the file buffer, raised to the next power of two. For 1000 the product is
		// 8000, whose highest set bit is bit 12, so 32 - 19 = 13 and the size becomes 8192. An
		// exact power of two doubles, so 8192 gives 16384, and zero gives 2^0 = 1.
		int expandedBufSize = fileBufSize * 8;

		// roundup to the next power of two, we are assuming files are small enough
		expandedBufSize = (int)Math.pow(2.0,
				expandedBufSize==0 ? 0:( 32 - Integer.numberOfLeadingZeros( expandedBufSize ) ));

		// The char buffer is capped at MAX_BUF_SIZE. A file of 8192 bytes or more gives 65536,
		// rounded up to 131072, which the cap brings back to 65536.
		init( createFileStream(zipFile, Math.min(MAX_BUF_SIZE, fileBufSize)),
				isZipped, Math.min( MAX_BUF_SIZE, expandedBufSize ), parser );
	}

	public void init( InputStream source, boolean isZipped, int bufSize, IReportEntryParser parser ) throws IOException {
		this.bufSize = bufSize;
		if (isZipped) {
			// The same size is also used as the gzip input buffer.
			GZIPInputStream zipInput = new GZIPInputStream(source, bufSize);
			input = new InputStreamReader( zipInput );
		}
		else
			input = new InputStreamReader( source );
		data = CharBuffer.allocate( bufSize );
		// Flipping the empty buffer sets its limit to 0, so the first readEntry finds nothing
		// remaining and goes straight to reading.
		data.flip();
		entryParser = parser;
	}

	/**
	 * Stores the buffered stream in fileStream so that close can release it.
	 */
	public InputStream createFileStream( File file, int bufSize ) throws FileNotFoundException {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis, bufSize);
			fileStream = bis;
		}
		catch( Exception ex ) {
			// On failure both streams are closed, with closeQuietly ignoring null, and the
			// exception is rethrown. Java's precise rethrow keeps FileNotFoundException as the
			// declared type.
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(fis);
			throw ex;
		}
		return fileStream;
	}

	/**
	 * Read entry from opened stream
	 * @return entry read (null if end of stream reached)
	 * @throws IOException
	 */
	public IReportEntry readEntry() throws IOException {
		IReportEntry result = null;
		// Text left over from the previous read is parsed first, since one read may hold several
		// entries.
		if (data.hasRemaining()) { // try to parse rest of data buffer
			result = entryParser.parseNext( data );
			// A null result must come with the buffer fully consumed. Any text still left means
			// the parser stopped midway, and that is reported as an error.
			if(result != null)
				return result;
			else if(data.hasRemaining())
				throw new IOException( "inconsistent parser state" );
		}

		while (result == null) {
			// Each read overwrites the buffer from index 0, so the parser must already hold any
			// partial row from the last chunk.
			int rd = input.read( data.array(), 0, data.capacity() );
			if (rd > 0) {
				// new data
				data.position( 0 );
				data.limit( rd );
				result = entryParser.parseNext( data );
			}
			else if (rd < 0) { // EOF
				// At end of stream the parser gets one chance to return a pending entry, and a
				// null return means there are no more entries.
				return entryParser.parseLast();
			}
			else {
				// A zero-length read is retried after a 1 ms pause, and an interrupt ends the read
				// with an IOException.
				System.err.println("data not ready, delaying");
				try { Thread.sleep(1); }
				catch( Exception ex ) {
					throw new IOException( "the thread has been interrupted", ex );
				}
			}
		}
		return result;
	}

	@Override
	public void close() throws IOException {
		if (fileStream != null)
		    fileStream.close();
	}

}
