/*
 * Prefixes every message with a fixed bracketed tag, so "started" with the tag "logcat x" becomes
 * "[logcat x] started".
 */
package com.evbetia.player.app.log;

public class LoggerTagMessageDecorator extends LoggerMessageDecorator {
	CharSequence messageTag;

	public LoggerTagMessageDecorator(CharSequence messageTag, ILogger logger) {
		super(logger);
		this.messageTag = messageTag;
	}

	@Override
	public CharSequence formatMessage(CharSequence message) {
		// The extra 3 characters cover the two brackets and the space, so the builder never has to
		// grow.
		StringBuilder decoratedMessage = new StringBuilder(message.length() + messageTag.length() + 3);
		decoratedMessage.append('[');
		decoratedMessage.append(messageTag);
		decoratedMessage.append(']');
		decoratedMessage.append(' ');
		decoratedMessage.append(message);
		return decoratedMessage;
	}
}
