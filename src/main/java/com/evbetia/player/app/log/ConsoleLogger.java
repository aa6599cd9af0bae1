/*
 * Writes ILogger output as timestamped text lines: trace, debug and info go to System.out, and
 * warn, error and wtf go to System.err. One debug flag, off by default and changed only by
 * setDebug, gates trace and debug lines as well as the stack trace attached to info. Stack traces
 * come from Throwable.printStackTrace, which writes to System.err.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConsoleLogger implements ILogger {

    /**
     * Backs both isDebug and isTrace, so trace cannot be enabled apart from debug.
     */
    private boolean isDebug = false;

    @Override
    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    LogTagFormatter tagFormatter = new LogTagFormatter(this);

    public CharSequence formatTag(Object tag) {
        return tagFormatter.formatTag(tag);
    }


    @Override
    public void trace(Object reporter, CharSequence str) {
        if (isTrace(reporter))
            log("T", formatTag(reporter), str);
    }

    @Override
    public void trace(Object reporter, CharSequence str, Throwable t) {
        if (isTrace(reporter)) {
            log("T", formatTag(reporter), str);
            stackTrace(t);
        }
    }

    @Override
    public void debug(Object reporter, CharSequence str) {
        if ( isDebug(reporter))
            log("D", formatTag(reporter), str);
    }

    @Override
    public void debug(Object reporter, CharSequence msg, Throwable e) {
        if ( isDebug(reporter)) {
            log("D", formatTag(reporter), msg);
            stackTrace(e);
        }
    }

    @Override
    public void info(Object reporter, CharSequence str) {
        log("I", formatTag(reporter), str);
    }

    @Override
    public void info(Object reporter, CharSequence msg, Throwable e) {
        log("I", formatTag(reporter), msg);
        // Unlike warn and error, info prints the throwable only in debug mode.
        if ( isDebug(reporter) )
            stackTrace(e);
    }

    @Override
    public void warn(Object reporter, CharSequence str) {
        logErr("W", formatTag(reporter), str);
    }

    @Override
    public void warn(Object reporter, CharSequence str, Throwable e) {
        logErr("W", formatTag(reporter), str);
        stackTrace(e);
    }

    @Override
    public void error(Object reporter, CharSequence msg, Throwable e) {
        logErr("E", formatTag(reporter), msg);
        stackTrace(e);
    }

    @Override
    public void error(Object reporter, CharSequence str) {
        logErr("E", formatTag(reporter), str);
    }

    /**
     * A null throwable is skipped, so callers may pass one unconditionally.
     */
    private void stackTrace(Throwable t) {
        if (t != null)
            t.printStackTrace();
    }



    /**
     * Formats a name-value pair, e.g. valueStr("temp", 36.6) gives "temp=36.6" and a null value
     * gives "temp=null".
     */
    public static CharSequence valueStr(CharSequence name, Object value) {
        return name + "=" + value;
    }



    public void log(CharSequence mode, CharSequence tag, CharSequence message) {
        log(System.out, mode, tag, message);
    }

    public void logErr(CharSequence mode, CharSequence tag, CharSequence message) {
        log(System.err, mode, tag, message);
    }

    /**
     * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
     * threads. A line looks like "09:15:02.045 I [Tag] message", with the tag already formatted by
     * formatTag.
     */
    public void log(PrintStream out, CharSequence mode, CharSequence tag, CharSequence message) {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS", Locale.UK);
        out.println(fmt.format(new Date()) + " " + mode + " [" + tag + "] " + message);
    }

    @Override
    public boolean isDebug(Object reporter) {
        return isDebug;
    }

    @Override
    public boolean isTrace(Object reporter) {
        return isDebug;
    }

    @Override
    public void wtf(Object reporter, CharSequence msg, Throwable e) {
        logErr("WTF", formatTag(reporter), msg);
        stackTrace(e);
    }

    @Override
    public void wtf(Object reporter, CharSequence msg) {
        logErr("WTF", formatTag(reporter), msg);
    }

    /**
     * Always false: this logger has no view tracing.
     */
    @Override
    public boolean isViewTraceEnabled() {
        return false;
    }

    /**
     * Nothing is buffered or held open, so close, updateFromContext and forceFlush have no work.
     */
    @Override
    public void close() {

    }

    @Override
    public void updateFromContext(IAppContext context) {

    }

    @Override
    public void forceFlush() {

    }
}
