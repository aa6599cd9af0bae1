/*
 * Checked exception that carries only a message, with no cause.
 */
package com.evbetia.player.model.widget.base;

public class UnupportedContentException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnupportedContentException(String message) {
        super(message);
    }
}
