package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.base.SocialMessageFormat;

import org.apache.commons.lang3.time.DatePrinter;

/**
 * Holds the Gson-mapped settings of a Twitter widget: the query, which fields make up an item's
 * title and text, the item limit, the reload interval, the date format and the token data.
 * formatTwitterFields builds title or text strings by joining the chosen fields of a TwitterEntry
 * with single spaces. It uses a date printer that is built on first use and then cached.
 */
public class TwitterData extends ModelData {

	@Expose
	public String query = "#nasa";
	
	public static final String FIELD_DATE = "date";
	public static final String FIELD_USER = "user";
	public static final String FIELD_MESSAGE = "message";
	@Expose
	public String[] titleFields = new String[]{FIELD_DATE, FIELD_USER};
	@Expose
	private String[] textFields = new String[]{FIELD_MESSAGE};
	@Expose
	public int maxEntryCount = 10;
	@Expose
	public int reloadInterval = 5;
	@Expose
	SocialMessageFormat messageFormat;
        @Expose
        private java.lang.String dateFormat;
        @Expose
        private TwitterTokenData tokenData;
	
	private DatePrinter parsedDateFormat = null;

	/**
	 * The printer is built once from dateFormat and cached. Later changes to dateFormat have no
	 * effect once a printer exists.
	 */
	public DatePrinter getDateFormat() {
		if( parsedDateFormat == null) {
			parsedDateFormat = ClockWidgetModel.getDateTimeFormat(dateFormat);
		}
		return parsedDateFormat;
	}
        
        /**
         * When no token data was loaded, it logs an error with a stack trace and keeps a new empty
         * TwitterTokenData, so later calls return that instance without logging again.
         */
        public TwitterTokenData getTokenData() {
            if(tokenData == null) {
                AppContext.logger().error(this, "no token data", new Exception());
                tokenData = new TwitterTokenData();
            }
            return tokenData;
        }
	
	public String formatTwitterText(TwitterEntry twitterItem) {
		return formatTwitterFields(twitterItem, textFields);
	}
	
	public String formatTwitteTitle(TwitterEntry twitterItem) {
		return formatTwitterFields(twitterItem, titleFields);
	}
	
	public String formatTwitterFields(TwitterEntry twitterItem, String[] fields) {
		// Makes sure parsedDateFormat is set before any date field is printed.
		if( parsedDateFormat == null ) {
			getDateFormat();
		}
		StringBuilder tl = new StringBuilder();
		for(int i = 0, l = fields.length; i < l; i ++) {
			String field = fields[i];
			if( FIELD_USER.equals(field)) {
				String user = twitterItem.getUserLabel();
				if( user != null ) {
					tl.append('@');
					tl.append(user);
				}
			} else if( FIELD_DATE.equals(field) ) {
				Long date = twitterItem.getDate();
				if( date != null ) {
                                    // The entry's date is epoch milliseconds and is printed with
                                    // the cached date format.
                                    tl.append(parsedDateFormat.format(date.longValue()));
				}
			} else if( FIELD_MESSAGE.equals(field) ) {
				String content = twitterItem.getText();
				if( content != null ) {
					tl.append(content);
				}
			}
			if( i < (l-1) ) {
				tl.append(' ');
			}
		}
		return tl.toString();
	}
	
}
