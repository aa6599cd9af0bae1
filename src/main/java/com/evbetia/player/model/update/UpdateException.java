/*
 * Checked exception for update failures, with the standard message and cause constructors of
 * Exception.
 */
package com.evbetia.player.model.update;

public class UpdateException extends Exception {
	/**
	 * Fixed serialization version for this Serializable exception.
	 */
	private static final long serialVersionUID = 1L;

	public UpdateException() {
    }

    public UpdateException(String detailMessage) {
        super(detailMessage);
    }

    public UpdateException(Throwable throwable) {
        super(throwable);
    }

    public UpdateException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
