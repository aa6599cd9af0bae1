/*
 * Sends a message at one of five fixed levels both to an ILogger and to a MessageShow callback
 * that displays it with a color. Each public field is a LevelMessageDisplay bound to one level.
 * Its overloads fill in the outer defaultSource and defaultOwner and all lead to the five-argument
 * showMessage. That method logs first and then, when asked, picks a color and calls doShow. Inner
 * instances read the outer logger, callback and defaults only when a message is shown, so the
 * level fields can be built by field initializers before the constructor assigns those fields.
 */
package com.evbetia.player.app.log;

import org.apache.commons.lang3.StringUtils;

public class MessageDisplay<T> {
    public final LevelMessageDisplay error = new LevelMessageDisplay(ILogger.LogLevel.error);
    public final LevelMessageDisplay warn = new LevelMessageDisplay(ILogger.LogLevel.warn);
    public final LevelMessageDisplay info = new LevelMessageDisplay(ILogger.LogLevel.info);
    public final LevelMessageDisplay debug = new LevelMessageDisplay(ILogger.LogLevel.debug);
    /**
     * Logs at info level but starts from green. The green survives only if info's ordinal is below
     * warn's; otherwise the level rule in showMessage replaces it.
     */
    public final LevelMessageDisplay success = new LevelMessageDisplay(ILogger.LogLevel.info, android.graphics.Color.GREEN);

    private final ILogger logger;
    private final MessageShow<T> doShow;
    private final T defaultOwner;
    private final Object defaultSource;

    /**
     * Called with the owner, the text to display and the color chosen by showMessage.
     */
    public interface MessageShow<T> {
        void show(T owner, String message, int color);
    }

    public class LevelMessageDisplay {
        final ILogger.LogLevel logLevel;
        final int defaultColor;

        public LevelMessageDisplay(ILogger.LogLevel logLevel) {
            // Levels built this way start from TRANSPARENT, which showMessage keeps only for
            // levels whose ordinal is below warn's.
            this(logLevel, android.graphics.Color.TRANSPARENT);
        }

        public LevelMessageDisplay(ILogger.LogLevel logLevel, int defaultColor) {
            this.logLevel = logLevel;
            this.defaultColor = defaultColor;
        }

        public void show(String message) {
            show(defaultSource, message, null);
        }

        public void show(Throwable t) {
            // The empty message makes showMessage display the throwable's own message instead.
            show(defaultSource, "", t);
        }

        public void show(String message, Throwable ex) {
            show(defaultSource, message, ex);
        }

        public void show(Object source, String message) {
            show(source, message, null);
        }

        /**
         * Uses the outer defaultOwner and always asks for display.
         */
        public void show(Object source, String message, Throwable ex) {
            showMessage(defaultOwner, source, message, ex);
        }

        public void showMessage(T owner, Object source, String message, Throwable ex) {
            showMessage(owner, source, message, ex, true);
        }

        public void showIf(String message, boolean ifShow) {
            showIf(defaultSource, message, null, ifShow);
        }

        public void showIf(Throwable t, boolean ifShow) {
            showIf(defaultSource, "", t, ifShow);
        }

        public void showIf(String message, Throwable ex, boolean ifShow) {
            showIf(defaultSource, message, ex, ifShow);
        }

        public void showIf(Object source, String message, boolean ifShow) {
            showIf(source, message, null, ifShow);
        }

        /**
         * Logs whether or not ifShow is true; only the display step depends on it.
         */
        public void showIf(Object source, String message, Throwable ex, boolean ifShow) {
            showMessage(defaultOwner, source, message, ex, ifShow);
        }

        /**
         * Logging happens first and receives the message exactly as passed. Only the displayed
         * text falls back to ex.getMessage(), and only when message is null or empty and ex is
         * non-null. If both are missing, doShow receives the empty or null message.
         */
        public void showMessage(T owner, Object source, String message, Throwable ex, boolean ifShow) {
            logger.log(source, message, ex, logLevel);
            if (ifShow) {
                if (StringUtils.isEmpty(message) && ex != null) {
                    message = ex.getMessage();
                }
                int color = defaultColor;
                // A level whose ordinal equals warn's gets 0xFFFB9101, a higher ordinal gets RED,
                // and a lower one keeps defaultColor. So a level at or above warn ignores any
                // defaultColor it was given.
                if (logLevel.ordinal() >= ILogger.LogLevel.warn.ordinal()) {
                    color = ILogger.LogLevel.warn.ordinal() < logLevel.ordinal() ?
                            android.graphics.Color.RED :
                            0xFFFB9101;
                }
                doShow.show(owner, message, color);
            }
        }
    }


    /**
     * The four values are only stored here; the level fields above read them when a message is
     * shown.
     */
    public MessageDisplay(ILogger logger, MessageShow<T> messageShow, T defaultOwner, Object defaultSource) {
        this.logger = logger;
        this.doShow = messageShow;
        this.defaultOwner = defaultOwner;
        this.defaultSource = defaultSource;
    }
}
