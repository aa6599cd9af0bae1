/*
 * Holds the serialized settings of a Yammer widget and renders a message's title and text by
 * joining the configured fields in order. The date printer is built lazily from the dateFormat
 * setting on first use and then reused.
 */
package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.base.SocialMessageFormat;

import org.apache.commons.lang3.time.DatePrinter;

public class YammerData extends ModelData {

	public static final String FIELD_DATE = "date";
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_USER = "user";

	@Expose
	public String type = "messages";
	@Expose
	public String[] titleFields = { FIELD_DATE, FIELD_USER };
	@Expose
	private String[] textFields = { FIELD_MESSAGE };
	@Expose
	public int maxEntryCount = 10;
	@Expose
	public int reloadInterval = 5;

	
	@Expose
	private String dateFormat;
	@Expose
	private YammerTokenData tokenData;
	@Expose
	SocialMessageFormat messageFormat;

	/**
	 * Not exposed, so it is never serialized; it caches the printer built from dateFormat.
	 */
	private DatePrinter parsedDateFormat = null;
	


	
	/**
	 * Builds the printer through ClockWidgetModel only once; later calls return the cached one.
	 */
	public DatePrinter getDateFormat() {
		if (this.parsedDateFormat == null) {
			this.parsedDateFormat = ClockWidgetModel.getDateTimeFormat(dateFormat);
		}
		return this.parsedDateFormat;
	}

	/**
	 * @return the yammer token data, never null
	 */
	public YammerTokenData getTokenData() {
		if (tokenData == null) {
			// The new Exception only records the caller's stack in the log; an empty token object
			// then replaces the missing one.
			AppContext.logger().error(this, "no token data", new Exception());
			tokenData = new YammerTokenData();
		}
		return tokenData;
	}
	
	
	public String formatYammerText(YammerMessage yammerItem) {
		return formatYammerFields(yammerItem, textFields);
	}

	public String formatYammerTitle(YammerMessage yammerItem) {
		return formatYammerFields(yammerItem, titleFields);
	}

	
	public String formatYammerFields(YammerMessage yammerItem, String[] fieldNames) {
		// Makes sure the cached printer exists before a date field is formatted.
		if (this.parsedDateFormat == null) {
			getDateFormat();
		}

		StringBuilder result = new StringBuilder();
		int fieldCount = fieldNames.length;
		for (int i = 0 ; i < fieldCount ; ++i) {
			String fieldName = fieldNames[i];
			if (FIELD_USER.equals(fieldName)) {
				String user = yammerItem.getUserLabel();
				if (user != null) {
					result.append('@');
					result.append(user);
				}
			} else if (FIELD_DATE.equals(fieldName)) {
				Long date = yammerItem.getDate();
				if (date != null)
					result.append(parsedDateFormat.format(date.longValue()));
			} else if (FIELD_MESSAGE.equals(fieldName)) {
				String content = yammerItem.getText();
				if (content != null)
					result.append(content);
			}
			
			if (i < fieldCount - 1) {
				result.append(' ');
			}
		}
		return result.toString();
	}

	
	
}
