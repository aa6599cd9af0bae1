/*
 * Sets out the logging contract shared by the file logger and the decorators: one pair of methods
 * per severity, with and without a Throwable, plus threshold queries, lifecycle and flush. The
 * default log methods let callers pick a severity at runtime through the LogLevel enum instead of
 * calling a fixed method.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

public interface ILogger {
	/**
	 * Selector used by the default log methods to pick which severity method to call.
	 */
	public enum LogLevel {
		trace,
		debug,
		info,
		warn,
		error,
		wtf
	};

	void trace(Object reporter, CharSequence str);

	void trace(Object reporter, CharSequence str, Throwable t);

	void debug(Object reporter, CharSequence str);

	void debug(Object reporter, CharSequence msg, Throwable e);

	void info(Object reporter, CharSequence str);

	void info(Object reporter, CharSequence str, Throwable t);
	
	void warn(Object reporter, CharSequence str);

	void warn(Object reporter, CharSequence str, Throwable e);

	void error(Object reporter, CharSequence msg, Throwable e);

	void error(Object reporter, CharSequence str);
	
	boolean isDebug(Object tag);

	boolean isTrace(Object tag);

	void wtf(Object reporter, CharSequence msg, Throwable e);

	void wtf(Object reporter, CharSequence str);

	boolean isViewTraceEnabled();

	void close();

	void setDebug(boolean debug);
	
	/**
	 * The error, info, warn, debug and wtf values each map to the method of the same name; any
	 * other value goes to info.
	 */
	default void log(Object reporter, CharSequence msg, LogLevel logLevel) {
		switch (logLevel) {
		case error:
			error(reporter, msg);
			break;
		case info:
			info(reporter, msg);
			break;
		case warn:
			warn(reporter, msg);
			break;
		case debug:
			debug(reporter, msg);
			break;
		case wtf:
			wtf(reporter, msg);
			break;
		default:
			info(reporter, msg);
		}
	}
	
	/**
	 * With a null Throwable this hands off to the three-argument form, so the switch below only
	 * sees a real exception.
	 */
	default void log(Object reporter, CharSequence msg, Throwable e, LogLevel logLevel) {
		if (e == null) {
			log(reporter, msg, logLevel);
			return;
		}
		
		switch (logLevel) {
		case error:
			error(reporter, msg, e);
			break;
		case info:
			info(reporter, msg);
			break;
		case warn:
			warn(reporter, msg, e);
			break;
		case debug:
			debug(reporter, msg, e);
			break;
		case wtf:
			wtf(reporter, msg, e);
			break;
		default:
			info(reporter, msg);
		}
	}

	void updateFromContext(IAppContext context);

	void forceFlush();
}
