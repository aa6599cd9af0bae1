/*
 * Builds English relative-time labels such as "5 minutes ago" from fixed patterns that hold a {0}
 * placeholder. Each unit method picks the singular or plural pattern and fills in the count
 * through getLocaleText. getTimeAgoLabel then wraps that result in the "{0} ago" pattern. Callers
 * reach all of it through the shared instance.
 */
package com.evbetia.player.util;

public class LocaleManager {

	public static final String labelTimeAgoPattern = "{0} ago";
	public static final String labelTimeMoments = "moments";
	public static final String labelTimeSecond = "{0} second";
	public static final String labelTimeSeconds = "{0} seconds";
	public static final String labelTimeMinute = "{0} minute";
	public static final String labelTimeMinutes = "{0} minutes";
	public static final String labelTimeHour = "{0} hour";
	public static final String labelTimeHours = "{0} hours";
	public static final String labelTimeDay = "{0} day";
	public static final String labelTimeDays = "{0} days";
	public static final String labelTimeWeek = "{0} week";
	public static final String labelTimeWeeks = "{0} weeks";
	public static final String labelTimeMonth = "{0} month";
	public static final String labelTimeMonths = "{0} months";
	public static final String labelTimeYear = "{0} year";
	public static final String labelTimeYears = "{0} years";

	public static LocaleManager getInstance() {
		return instance;
	}

	/**
	 * Substitutes arg for every {0} in text. localeId is accepted but not used, so the same
	 * English text comes back for any locale. A null text yields null, and a null arg makes
	 * String.replace throw.
	 */
	public String getLocaleText(String text, String localeId, String arg) {
		return text != null ? text.replace("{0}", arg) : null;
	}

	/**
	 * Expects a label that is already formatted, e.g. "3 hours" becomes "3 hours ago".
	 */
	public String getTimeAgoLabel(String timeLabel, String locale) {
		return getLocaleText(labelTimeAgoPattern, locale, timeLabel);
	}

	public String getTimeMomentsLabel(String locale) {
		return getLocaleText(labelTimeAgoPattern, locale, labelTimeMoments);
	}

	/**
	 * Only a value of exactly 1 takes the singular pattern, so 1 gives "1 second" while 0 gives "0
	 * seconds" and -1 gives "-1 seconds". The other unit methods below follow the same rule.
	 */
	public String getTimeSecondLabel(long val, String locale) {
		return getLocaleText(val != 1 ? labelTimeSeconds : labelTimeSecond, locale, Long.toString(val));
	}

	public String getTimeMinuteLabel(long val, String locale) {
		return getLocaleText(val != 1 ? labelTimeMinutes : labelTimeMinute, locale, Long.toString(val));
	}

	public String getTimeHourLabel(long val, String locale) {
		return getLocaleText(val != 1 ? labelTimeHours : labelTimeHour, locale, Long.toString(val));
	}

	public String getTimeDayLabel(long val, String locale) {
		return getLocaleText(val != 1 ? labelTimeDays : labelTimeDay, locale, Long.toString(val));
	}

	public String getTimeWeekLabel(long val, String locale) {
		return getLocaleText(val != 1 ? labelTimeWeeks : labelTimeWeek, locale, Long.toString(val));
	}

	public String getTimeMonthLabel(long val, String locale) {
		return getLocaleText(val != 1 ? labelTimeMonths : labelTimeMonth, locale, Long.toString(val));
	}

	public String getTimeYearLabel(long val, String locale) {
		return getLocaleText(val != 1 ? labelTimeYears : labelTimeYear, locale, Long.toString(val));
	}

	/**
	 * Eagerly created singleton returned by getInstance. The field is public and non-final, so it
	 * can be reassigned.
	 */
	public static LocaleManager instance = new LocaleManager();

}
