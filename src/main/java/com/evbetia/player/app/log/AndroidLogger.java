/*
 * Sends ILogger output to Android logcat through android.util.Log. Every call builds a
 * LogChunkIterator, which prefixes the message with "[tag] " and cuts long text into numbered
 * pieces, each written as its own logcat line at the matching level. Trace and debug output is
 * gated by two cached flags, read lazily from the shared store's debug setting or forced by
 * setDebug. Info, warn, error and wtf are always written.
 */
package com.evbetia.player.app.log;

import android.util.Log;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;

import java.util.Iterator;

public class AndroidLogger implements ILogger {

    /**
     * Upper bound for one logcat line; the "[tag] " prefix counts toward it.
     */
    static final int MAX_MESSAGE_LENGHT = 4000;

    /**
     * Static switch returned by isViewTraceEnabled() and shared by every instance.
     */
    public static boolean isViewTraceEnabled = false;
    public static boolean printTagToMessage = false;

    LogTagFormatter tagFormatter = new LogTagFormatter(this);

    public CharSequence formatTag(Object tag) {
        return tagFormatter.formatTag(tag);
    }

    @Override
    public void trace(Object reporter, CharSequence msg) {
        if (isTrace(reporter)) {
            LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);

            while (logChunk.hasNext()) {
                Log.v(logChunk.tag, logChunk.next());
            }
        }
    }

    @Override
    public void trace(Object reporter, CharSequence msg, Throwable t) {
        if (isTrace(reporter)) {
            LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);

            while (logChunk.hasNext()) {
                // The throwable goes with every chunk, so a split message repeats its stack trace
                // on each line.
                Log.v(logChunk.tag, logChunk.next(), t);
            }
        }
    }

    @Override
    public void debug(Object reporter, CharSequence msg) {
        if (isDebug(reporter)) {
            LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);

            while (logChunk.hasNext()) {
                Log.d(logChunk.tag, logChunk.next());
            }
        }
    }

    @Override
    public void debug(Object reporter, CharSequence msg, Throwable e) {
        if (isDebug(reporter)) {
            LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);

            while (logChunk.hasNext()) {
                Log.d(logChunk.tag, logChunk.next(), e);
            }
        }
    }

    @Override
    public void info(Object reporter, CharSequence msg) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);

        while (logChunk.hasNext()) {
            Log.i(logChunk.tag, logChunk.next());
        }
    }

    @Override
    public void info(Object reporter, CharSequence msg, Throwable t) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);

        while (logChunk.hasNext()) {
            Log.i(logChunk.tag, logChunk.next(), t);
        }
    }

    @Override
    public void warn(Object reporter, CharSequence msg) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);

        while (logChunk.hasNext()) {
            Log.w(logChunk.tag, logChunk.next());
        }
    }

    @Override
    public void warn(Object reporter, CharSequence msg, Throwable e) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);

        while (logChunk.hasNext()) {
            Log.w(logChunk.tag, logChunk.next(), e);
        }
    }

    @Override
    public void error(Object reporter, CharSequence msg, Throwable e) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);

        while (logChunk.hasNext()) {
            Log.e(logChunk.tag, logChunk.next(), e);
        }
    }

    @Override
    public void error(Object reporter, CharSequence msg) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);

        while (logChunk.hasNext()) {
            Log.e(logChunk.tag, logChunk.next());
        }
    }

    /**
     * null means not yet resolved. The field is volatile so that a value set by setDebug on one
     * thread is seen by isTrace on others.
     */
    volatile Boolean isTraceEnabled = null;

    @Override
    public boolean isTrace(Object tag) {
        // Resolved once from the store's debug setting and then cached, so later store changes
        // take effect only through setDebug. With no AppContext it becomes false; if the lookup
        // throws, it becomes true.
        if (isTraceEnabled == null) {
            try {
                IAppContext appContext = AppContext.getInstance();
                isTraceEnabled = appContext != null && appContext.getSharedStore().isDebug();
            } catch (Exception ex) {
                ex.printStackTrace();
                isTraceEnabled = true;
            }
        }
        return isTraceEnabled;
    }

    @Override
    public void wtf(Object reporter, CharSequence msg, Throwable e) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);

        while (logChunk.hasNext()) {
            Log.wtf(logChunk.tag, logChunk.next(), e);
        }
    }

    @Override
    public void wtf(Object reporter, CharSequence msg) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);

        while (logChunk.hasNext()) {
            Log.wtf(logChunk.tag, logChunk.next());
        }
    }

    volatile Boolean isDebugEnabled = null;

    @Override
    public boolean isDebug(Object tag) {
        // Same rule as isTrace with a separate cache, except that any Throwable from the lookup
        // turns debug output on.
        if (isDebugEnabled == null) {
            try {
                IAppContext appContext = AppContext.getInstance();
                isDebugEnabled = appContext != null && appContext.getSharedStore().isDebug();
            } catch (Throwable ex) {
                ex.printStackTrace();
                isDebugEnabled = true;
            }
        }
        return isDebugEnabled;
    }

    @Override
    public boolean isViewTraceEnabled() {
        return isViewTraceEnabled;
    }

    /**
     * Output goes straight to logcat and nothing is buffered, so close, updateFromContext and
     * forceFlush have no work.
     */
    @Override
    public void close() {

    }

    @Override
    public void setDebug(boolean debug) {
        // Overrides both cached flags, including ones already resolved from the store.
        isDebugEnabled = debug;
        isTraceEnabled = debug;
    }

    @Override
    public void updateFromContext(IAppContext context) {
    }

    @Override
    public void forceFlush() {
    }

    /**
     * Splits a message into chunks that fit the logcat line limit, each prefixed with the tag.
     */
    public class LogChunkIterator implements Iterator<String> {
        public int chunkIndex = 0;
        public int  startPos = 0;
        public CharSequence message;
        public String tag;
        public String messagePrefix;

        /**
         * If the message plus "[tag] " is under the limit, the two are merged into a single line
         * and messagePrefix stays null. Otherwise the prefix is kept apart and repeated on each
         * chunk. With tag "Foo" the prefix is 6 characters, so a 3993-character message stays
         * whole and a 3994-character one is split.
         */
        public LogChunkIterator(Object tag, CharSequence msg) {
            this.message = msg;
            this.tag = formatTag(tag).toString();
            StringBuilder prefixBuilder = new StringBuilder();
            prefixBuilder.append("[").append(this.tag).append("] ");
            if ( message.length() + prefixBuilder.length() < MAX_MESSAGE_LENGHT ) {
                prefixBuilder.append(message);
                this.message = prefixBuilder.toString();
                this.messagePrefix = null;
            } else {
                this.messagePrefix = prefixBuilder.toString();
            }
        }

        @Override
        public boolean hasNext() {
            // In single-line mode, next() sets startPos to Integer.MAX_VALUE, so this turns false
            // after one call.
            return startPos < message.length() - 1;
        }


        @Override
        public String next() {
            if ( messagePrefix == null ) {
                startPos = Integer.MAX_VALUE;
                return message.toString();
            }
            if ( !hasNext() ) {
                return "";
            }
            // Each chunk takes as many characters as fit beside the prefix, or whatever remains.
            // With a 6-character prefix, a 10000-character message yields pieces of 3994, 3994 and
            // 2012.
            int chunkLen = Math.min( MAX_MESSAGE_LENGHT - messagePrefix.length(), message.length() - startPos );
            StringBuilder chunkOutput = new StringBuilder();
            chunkOutput.append(messagePrefix);
            // Lines after the first carry a marker numbering them from 1, so the pieces can be
            // matched up in logcat.
            if ( chunkIndex > 0 ) {
                chunkOutput.append("..logchunk[").append(chunkIndex).append("].. ");
            }
            chunkOutput.append(message.subSequence(startPos, startPos + chunkLen));
            chunkIndex++;
            startPos += chunkLen;
            return chunkOutput.toString();
        }

        @Override
        public void remove() {
           throw new UnsupportedOperationException();
        }
    }
}
