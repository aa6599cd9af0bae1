/*
 * Wraps an ILogger with a fixed tag and an optional prefix, and forwards each level call as a
 * logger call with the tag and the formatted message. Debug and trace calls first check the
 * logger's isDebug or isTrace for the tag, while info, warn and error are always forwarded. The
 * create factories choose between this class and SuppressTraceLogger, which drops trace output
 * without asking the logger.
 */
package com.evbetia.player.app.log;

/**
 * A logger bound to an object tag.
 */
public class ObjectLogger {
    final Object tag;
    final ILogger logger;
    final String prefix;

    public ObjectLogger(ILogger logger, Object tag, String prefix) {
        this.tag = tag; this.logger = logger; this.prefix = prefix;
    }

    public ObjectLogger(ILogger logger, Object tag) {
        this(logger, tag, null);
    }

    /**
     * Keeps the source's tag and logger but replaces its prefix instead of appending to it. The
     * result is always a plain ObjectLogger, so a SuppressTraceLogger source does not pass on its
     * trace suppression.
     */
    public ObjectLogger(ObjectLogger logger, String prefix) {
        this.tag = logger.tag;
        this.logger = logger.logger;
        this.prefix = prefix;
    }


    /**
     * With prefix "net", "started" becomes "{net} started"; a null prefix leaves the message
     * unchanged.
     */
    public String formatMessage(String msg) {
        return prefix == null ? msg :
                "{" + prefix + "} " + msg;
    }

    /**
     * The level check runs before formatMessage, so no string is built while debug is off.
     */
    public void debug(String msg) {
        if (isLogDebug()) {
            logger.debug(tag, formatMessage(msg));
        }
    }

    public void debug(String msg, Throwable ex) {
        if (isLogDebug()) {
            logger.debug(tag, formatMessage(msg), ex);
        }
    }

    public void info(String msg) {
        logger.info(tag, formatMessage(msg));
    }

    /**
     * Behaves exactly like warn; both names lead to logger.warn.
     */
    public void warning(String msg) {
        logger.warn(tag, formatMessage(msg));
    }

    public void warning(String msg, Throwable ex) {
        logger.warn(tag, formatMessage(msg), ex);
    }

    public void warn(String msg) {
        logger.warn(tag, formatMessage(msg));
    }

    public void warn(String msg, Throwable ex) {
        logger.warn(tag, formatMessage(msg), ex);
    }

    public void trace(String msg) {
        if (isLogTrace())
            logger.trace(tag, formatMessage(msg));
    }

    public void error(String msg) {
        logger.error(tag, formatMessage(msg));
    }

    public void error(String msg, Throwable ex) {
        logger.error(tag, formatMessage(msg), ex);
    }

    public boolean isLogDebug() {
        return logger.isDebug(tag);
    }

    public boolean isLogTrace() {
        return logger.isTrace(tag);
    }


    /**
     * Returns null when obj is null or tracing is off. Otherwise a class Foo with identity hash 42
     * gives "{Foo@42} ", trailing space included.
     */
    public static String getTraceTag(Object obj, boolean isTraceEnabled) {
        if (obj == null || !isTraceEnabled)
            return null;

        return "{" + obj.getClass().getSimpleName() + "@" + System.identityHashCode(obj) + "} ";
    }

    /**
     * With allowTrace false the result is a SuppressTraceLogger, so trace calls never reach the
     * wrapped logger's isTrace.
     */
    public static ObjectLogger create(ILogger logger, Object tag, String prefix, boolean allowTrace) {
        if (allowTrace)
            return new ObjectLogger(logger, tag, prefix);
        else
            return new SuppressTraceLogger(logger, tag, prefix);
    }

    public static ObjectLogger create(ILogger logger, Object tag, boolean allowTrace) {
        if (allowTrace)
            return new ObjectLogger(logger, tag);
        else
            return new SuppressTraceLogger(logger, tag);
    }

    /**
     * Overrides both isLogTrace and trace, so trace output is dropped even when the wrapped logger
     * has trace enabled.
     */
    public static class SuppressTraceLogger extends ObjectLogger {

        public SuppressTraceLogger(ILogger logger, Object tag, String prefix) {
            super(logger, tag, prefix);
        }

        public SuppressTraceLogger(ILogger logger, Object tag) {
            super(logger, tag);
        }

        @Override
        public boolean isLogTrace() {
            return false;
        }

        @Override
        public void trace(String msg) {
        }
    }
}
