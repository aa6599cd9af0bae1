package com.evbetia.player.app.log;

/**
 * Severity of a file log entry, from the least to the most specific.
 */
public enum Level {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR;

    /**
     * True when this level is as severe as the given one or more, e.g. WARN against INFO.
     */
    public boolean isMoreSpecificThan(Level level) {
        return ordinal() >= level.ordinal();
    }
}
