/*
 * Identifies an event row by its screen key and event type. The combined hash is cached at init,
 * so hashing costs a field read and equals can reject most unequal keys with one int comparison.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntryKey;

import java.io.StringWriter;

import org.apache.commons.lang3.ObjectUtils;

public class EventReportEntryKey implements IEventReportEntryKey {
	public static final long serialVersionUID = 1;
	public String screenKey;
	public String eventType;
	/**
	 * Set by init; assigning screenKey or eventType directly leaves it stale, so change them only
	 * through init.
	 */
	public int hashCode;
	public EventReportEntryKey(final String screenKey, final String eventType) {
		super();
		init(screenKey, eventType);
	}
	public String getEventType() {
		return eventType;
	}
	public String getScreenKey() {
		return screenKey;
	}
	final public void init(final String screenKey, final String eventType) {
		this.screenKey = screenKey;
		this.eventType = eventType;
		hashCode = ObjectUtils.hashCodeMulti(screenKey, eventType);
	}
	public IEventReportEntryKey cloneKey() {
		return new EventReportEntryKey(screenKey, eventType);
	}
	@Override
	public int hashCode() {
		return hashCode;
	}
	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (this == o) return true;
		if (!(o instanceof EventReportEntryKey)) return false;
		EventReportEntryKey other = (EventReportEntryKey) o;
		// Cached hashes are compared first, rejecting most unequal keys before the string
		// comparisons.
		result = result
			&& hashCode == other.hashCode
			&& ObjectUtils.equals(screenKey, other.screenKey)
			&& ObjectUtils.equals(eventType, other.eventType)
		;
		return result;
	}
	@Override
	public String toString() {
		StringWriter w = new StringWriter();
		w.write(getClass().getName()); w.write("{");
		w.write("screenKey"+"="+screenKey);w.write(";");
		w.write("eventType"+"="+eventType);w.write(";");
		w.write("hashCode"+"="+hashCode);w.write("}");
		return w.toString().replace('\n', ' ');
	}
	
}
