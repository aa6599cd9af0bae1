/*
 * An IOException subtype, so it travels through the same throws clauses as network errors while
 * also carrying a retry flag.
 */
package com.evbetia.player.model.update.validators;

import java.io.IOException;

/**
 * A response that arrived but failed validation. shouldRetry tells the loader to download again.
 */
public class InvalidResponseException extends IOException {

    private final boolean retry;

    /**
     * The message-only form means no retry.
     */
    public InvalidResponseException(String message) {
        this(message, false);
    }

    /**
     * Wrapping a cause never requests a retry.
     */
    public InvalidResponseException(String message, Throwable cause) {
        super(message, cause);
        this.retry = false;
    }

    public InvalidResponseException(String message, boolean retry) {
        super(message);
        this.retry = retry;
    }

    public boolean shouldRetry() {
        return retry;
    }
}
