/*
 * Logging helpers for subclasses that forward every call to the shared AppContext logger, with
 * this object as the source. Debug and trace calls first ask the logger whether that level is
 * enabled for this object, while info, warning and error calls always forward.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;

public class Loggable {

    public void logInfo(String text) {
        AppContext.logger().info(this, text);
    }

    public void logDebug(String text) {
        if (isLogDebug()) AppContext.logger().debug(this, text);
    }

    public void logDebug(String text, Throwable ex) {
        if (isLogDebug()) AppContext.logger().debug(this, text, ex);
    }

    public void logWarning(String text) {
        AppContext.logger().warn(this, text);
    }

    public void logWarning(String text, Throwable ex) {
        AppContext.logger().warn(this, text, ex);
    }

    public void logTrace(String text) {
        if (isLogTrace()) AppContext.logger().trace(this, text);
    }

    public void logError(String text) {
        AppContext.logger().error(this, text);
    }

    public void logError(String text, Throwable ex) {
        AppContext.logger().error(this, text, ex);
    }

    /**
     * Callers can check this before building a costly message string, as ModelElement.init does.
     */
    public boolean isLogDebug() {
        return AppContext.logger().isDebug(this);
    }

    public boolean isLogTrace() {
        return AppContext.logger().isTrace(this);
    }
}
