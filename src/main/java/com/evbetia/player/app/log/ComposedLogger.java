/*
 * Fans every logging call out to a list of ILogger instances, in the order given to the
 * constructor. Message methods forward without checking levels and leave that gating to each
 * logger. isDebug, isTrace and isViewTraceEnabled report true if any logger does, while setDebug,
 * updateFromContext, close and forceFlush reach each logger in turn. With no loggers, writes do
 * nothing and every query returns false.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Log composition class, that allows for mixing one logger with another.
 * The algorithm is to pass the same input into appropriate methods of the loggers.
 * The number of passed loggers can be arbitrary (1, 2, 3, ...)
 * null entries are simply filtered and ignored
 */
public class ComposedLogger implements ILogger {
    List<ILogger> loggers;

    /**
     * Copies the arguments into a mutable list, then strips every null, since removeAll with a
     * singleton set of null matches null elements; for example (a, null, b) leaves [a, b]. The
     * list has its own storage, so later changes to the caller's array do not affect it.
     */
    public ComposedLogger(ILogger... loggers) {
        this.loggers = new ArrayList<ILogger>(Arrays.asList(loggers));
        this.loggers.removeAll(Collections.singleton(null));
    }

    /**
     * An exception from one logger stops the loop, so loggers after it miss the message. The same
     * holds for every forwarding method here.
     */
    @Override
    public void trace(Object reporter, CharSequence str) {
        for (ILogger logger : loggers) {
            logger.trace(reporter, str);
        }
    }

    @Override
    public void trace(Object reporter, CharSequence str, Throwable t) {
        for (ILogger logger : loggers) {
            logger.trace(reporter, str, t);
        }
    }

    @Override
    public void debug(Object reporter, CharSequence str) {
        for (ILogger logger : loggers) {
            logger.debug(reporter, str);
        }
    }

    @Override
    public void debug(Object reporter, CharSequence msg, Throwable e) {
        for (ILogger logger : loggers) {
            logger.debug(reporter, msg, e);
        }
    }

    @Override
    public void info(Object reporter, CharSequence str) {
        for (ILogger logger : loggers) {
            logger.info(reporter, str);
        }
    }

    @Override
    public void info(Object reporter, CharSequence str, Throwable t) {
        for (ILogger logger : loggers) {
            logger.info(reporter, str, t);
        }
    }

    @Override
    public void warn(Object reporter, CharSequence str) {
        for (ILogger logger : loggers) {
            logger.warn(reporter, str);
        }
    }

    @Override
    public void warn(Object reporter, CharSequence str, Throwable e) {
        for (ILogger logger : loggers) {
            logger.warn(reporter, str, e);
        }
    }

    @Override
    public void error(Object reporter, CharSequence msg, Throwable e) {
        for (ILogger logger : loggers) {
            logger.error(reporter, msg, e);
        }
    }

    @Override
    public void error(Object reporter, CharSequence str) {
        for (ILogger logger : loggers) {
            logger.error(reporter, str);
        }
    }

    /**
     * Stops at the first logger answering true, so later loggers are not queried; an empty list
     * answers false.
     */
    @Override
    public boolean isDebug(Object tag) {
        for (ILogger logger : loggers) {
            if ( logger.isDebug( tag ) )
                return true;
        }
        return false;
    }

    @Override
    public boolean isTrace(Object tag) {
        for (ILogger logger : loggers) {
            if ( logger.isTrace( tag ) )
                return true;
        }
        return false;
    }

    @Override
    public void wtf(Object reporter, CharSequence msg, Throwable e) {
        for (ILogger logger : loggers) {
            logger.wtf(reporter, msg, e);
        }
    }

    @Override
    public void wtf(Object reporter, CharSequence str) {
        for (ILogger logger : loggers) {
            logger.wtf(reporter, str);
        }
    }

    @Override
    public boolean isViewTraceEnabled() {
        for (ILogger logger : loggers) {
            if ( logger.isViewTraceEnabled() )
                return true;
        }
        return false;
    }

    /**
     * Closes loggers in constructor order. The list is kept, so later calls still reach the closed
     * loggers.
     */
    @Override
    public void close() {
        for (ILogger logger : loggers) {
            logger.close();
        }
    }

    /**
     * Pushes the same flag to all loggers, so AndroidLogger and ConsoleLogger switch trace and
     * debug together.
     */
    @Override
    public void setDebug(boolean debug) {
        for (ILogger logger : loggers) {
            logger.setDebug( debug );
        }
    }

    @Override
    public void updateFromContext(IAppContext context) {
        for (ILogger logger : loggers) {
            logger.updateFromContext(context);
        }
    }

    @Override
    public void forceFlush() {
        for (ILogger logger : loggers) {
            logger.forceFlush();
        }
    }
}
