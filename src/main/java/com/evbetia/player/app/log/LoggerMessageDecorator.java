/*
 * Delegating logger that passes each call to a wrapped ILogger after running the message through
 * formatMessage(), which subclasses override. Trace and debug first ask the wrapped logger whether
 * that level is enabled, so decorated text is built only when it will be written. The other
 * levels, queries, lifecycle and flush calls are passed on unchanged.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

/**
 * Base class for decorator. It simply delegates log messages to another
 * logger
 */
public class LoggerMessageDecorator implements ILogger {
	ILogger logger;

	public LoggerMessageDecorator(ILogger logger) {
		this.logger = logger;
	}

	/**
	 * Override this method to decorate message if necessary
	 * @param message message to decorate
	 * @return decorated message
	 */
	public CharSequence formatMessage(CharSequence message) {
		return message;
	}

	@Override
	public void trace(Object reporter, CharSequence msg) {
		// The check comes first so that formatMessage() is skipped for messages the wrapped logger
		// would drop.
		if (logger.isTrace(reporter)) {
			logger.trace(reporter, formatMessage(msg));
		}
	}

	@Override
	public void trace(Object reporter, CharSequence msg, Throwable t) {
		if (logger.isTrace(reporter)) {
			logger.trace(reporter, formatMessage(msg), t);
		}
	}

	@Override
	public void debug(Object reporter, CharSequence msg) {
		if (logger.isDebug(reporter)) {
			logger.debug(reporter, formatMessage(msg));
		}
	}

	@Override
	public void debug(Object reporter, CharSequence msg, Throwable t) {
		if (logger.isDebug(reporter)) {
			logger.debug(reporter, formatMessage(msg), t);
		}
	}

	@Override
	public void info(Object reporter, CharSequence msg) {
		// No level check here: the message is always formatted and the wrapped logger decides
		// whether to keep it.
		logger.info(reporter, formatMessage(msg));
	}

	@Override
	public void info(Object reporter, CharSequence msg, Throwable t) {
		logger.info(reporter, formatMessage(msg), t);
	}

	@Override
	public void warn(Object reporter, CharSequence msg) {
		logger.warn(reporter, formatMessage(msg));
	}

	@Override
	public void warn(Object reporter, CharSequence msg, Throwable t) {
		logger.warn(reporter, formatMessage(msg), t);
	}

	@Override
	public void error(Object reporter, CharSequence msg, Throwable t) {
		logger.error(reporter, formatMessage(msg), t);
	}
	
	@Override
	public void error(Object reporter, CharSequence msg) {
		logger.error(reporter, formatMessage(msg));
	}
	
	@Override
	public boolean isDebug(Object tag) {
		return logger.isDebug(tag);
	}

	@Override
	public boolean isTrace(Object tag) {
		return logger.isTrace(tag);
	}

	@Override
	public void wtf(Object reporter, CharSequence msg, Throwable t) {
		logger.wtf(reporter, formatMessage(msg), t);
	}

	@Override
	public void wtf(Object reporter, CharSequence msg) {
		logger.wtf(reporter, formatMessage(msg));
	}

	@Override
	public boolean isViewTraceEnabled() {
		return logger.isViewTraceEnabled();
	}

	@Override
	public void close() {
		logger.close();
	}

	@Override
	public void setDebug(boolean debug) {
		logger.setDebug(debug);
	}

	@Override
	public void updateFromContext(IAppContext context) {
		logger.updateFromContext(context);
	}

	@Override
	public void forceFlush() {
		logger.forceFlush();
	}
	
	
}
