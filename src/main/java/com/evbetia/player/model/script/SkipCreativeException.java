/*
 * Unchecked, so template functions can throw it through call chains that declare no exceptions;
 * its message is always the same.
 */
package com.evbetia.player.model.script;

/**
 * Thrown by a template function to tell that the creative must not be played
 * (see ValueFormatters.skipCreativeIfNot).
 */
public class SkipCreativeException extends RuntimeException {

    public SkipCreativeException() {
        super("skip creative");
    }
}
