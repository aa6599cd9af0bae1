/*
 * Checked exception that keeps the numeric status and the server's error body beside the message,
 * so callers can branch on the status, e.g. 401 versus 503, and log the body.
 */
package com.evbetia.player.model.update;

/**
 * An HTTP answer with an error status (400 and above), with the body the server sent.
 */
public class HttpResultException extends Exception {

    private final int httpStatus;
    private final String errorData;

    public HttpResultException(int httpStatus, String message, String errorData) {
        super(message);
        this.httpStatus = httpStatus;
        this.errorData = errorData;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getErrorData() {
        return errorData;
    }
}
