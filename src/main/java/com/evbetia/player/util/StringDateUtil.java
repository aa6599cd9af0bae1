/*
 * Converts and tests date and time values for scheduling. It parses yyyy-MM-dd HH:mm:ss strings
 * into Dates and checks the current time from an injected LocalTimeProvider against start and
 * expiry strings, daily second-of-day windows and weekday bitmasks. It also picks the next HH:mm
 * entry from a schedule set, builds localized time-ago labels through LocaleManager and formats
 * clock times. Instance methods read the current time through dateProvider, while static helpers
 * take their times as arguments. Parse failures are logged and become null, which the range checks
 * turn into false.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.time.LocalTimeProvider;

import java.util.TimeZone;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Lazy;

import org.apache.commons.lang3.time.FastDateFormat;
import org.koin.java.KoinJavaComponent;

public class StringDateUtil {
    /**
     * These sentinels mean no start limit and no expiry; they are matched by exact string equality
     * before any parsing.
     */
    public static final String START_DEFAULT_DATE = "0000-00-00 00:00:00";
    public static final String EXPIRE_DEFAULT_DATE = "9999-12-30 00:00:00";
    
    /**
     * Groups 1 to 3 hold year, month and day; group 4 is everything after the first space and is
     * parsed as HH:mm:ss.
     */
    public static Pattern dateTimePattern = Pattern.compile("(\\d{4}?)-(\\d{2}?)-(\\d{2}?) (.*)");
    @SuppressWarnings("deprecation")
    public static FastDateFormat timePattern = FastDateFormat.getInstance("HH:mm:ss", Locale.getDefault());
    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    public static final long DAY_MILLISECOND = 1000l * 60l * 60l * 24l;
    
    //-------------------------------------------------------------------------
    public static Date parseValue(final String val, final FastDateFormat format) {
        try {
            // Any parse failure is logged and turned into null rather than thrown.
            return format.parse(val);
        } catch (final Exception ex) {
            AppContext.logger().error(StringDateUtil.class, 
                    "error parsing date/time " + val + " with format " + format + ", " + ex);
        }
        
        return null;
    }
    
    //-------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    public Date stringToDate(final String dateToParse, final Date currentDate, 
                             final boolean useCurrentDateYearInsteadOfParsed) {
        try {
            // matches() needs the whole string to fit, so extra leading text fails.
            final Matcher m = dateTimePattern.matcher(dateToParse);
            
            if (!m.matches()) {
                AppContext.logger().error(StringDateUtil.class, 
                        "error parsing date/time " + dateToParse);
                return null;
            }
            
            final int year = Integer.parseInt(m.group(1));
            final int month = Integer.parseInt(m.group(2));
            final int day = Integer.parseInt(m.group(3));
            
            // If the time part cannot be parsed this is null, the setYear call throws and the
            // catch below returns null.
            final Date date = parseTime(m.group(4));
            
            // With the flag set, the parsed year is replaced by the current one, so the same day
            // and time recur every year. Date years count from 1900, hence the offset below.
            if (useCurrentDateYearInsteadOfParsed) {
                date.setYear(currentDate.getYear());
            } else {
                date.setYear(year - 1900);
            }
            // Date months are zero-based
            date.setMonth(month - 1);
            // The setters are lenient: a day past the end of the month rolls into the next month,
            // so day 31 with month 04 becomes the first of month 05.
            date.setDate(day);
            
            return date;
        } catch (Throwable e) {
            AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + dateToParse);
            return null;
        }
    }
    
    //-------------------------------------------------------------------------
    public static Date parseTime(final String dateToPrse) {
        return parseValue(dateToPrse, timePattern);
    }
    
    //-------------------------------------------------------------------------
    public Date secToDayTime(Integer time) {
        // null and -1 both mean no time is set.
        if (time == null || time == -1) {
            return null;
        }
        
        // dateProvider is injected lazily through Koin and resolved on the first getValue.
        final Calendar cal = dateProvider.getValue().getCalendar();
        
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        // time is seconds since midnight, and the lenient calendar carries overflow: 3600 gives
        // 01:00:00 and 90000 gives 01:00:00 on the following day. The calendar's own date is kept.
        cal.set(Calendar.SECOND, time);
        cal.set(Calendar.MILLISECOND, 0);
        
        return cal.getTime();
    }
    
    //-------------------------------------------------------------------------
    public boolean isCurrentDateBetween(final String startDate, final String expireDate,
                                        final boolean checkBasedOnYear) {
        final Date currentDate = dateProvider.getValue().getCurrentDate();
        
        final boolean isStartDate = isStartDate(startDate, currentDate, checkBasedOnYear);
        final boolean isExpireDate = isExpireDate(expireDate, currentDate, checkBasedOnYear);
        
        // Both checks use one current time; the start is inclusive and the expiry exclusive.
        return isExpireDate && isStartDate;
    }
    
    //-------------------------------------------------------------------------
    public final boolean isExpireDate(final String expireDate, final Date currentDate,
                                      final boolean checkBasedOnYear) {
        boolean isExpireDate = false;
        
        // A missing or sentinel expiry never expires; an unparsable one counts as expired.
        if (EXPIRE_DEFAULT_DATE.equals(expireDate) || expireDate == null) {
            isExpireDate = true;
        } else {
            final Date exDate = stringToDate(expireDate, currentDate, checkBasedOnYear);
            
            if (exDate != null) {
                isExpireDate = currentDate.compareTo(exDate) < 0;
            }
        }
        
        return isExpireDate;
    }
    
    //-------------------------------------------------------------------------
    public final boolean isStartDate(final String startDateVal, final Date currentDate,
                                     final Boolean checkBasedOnYear) {
        boolean isStartDate = false;
        
        // A missing or sentinel start has already begun; an unparsable one counts as not started.
        if (START_DEFAULT_DATE.equals(startDateVal) || startDateVal == null) {
            isStartDate = true;
        } else {
            final Date sDate = stringToDate(startDateVal, currentDate, checkBasedOnYear);
            
            if (sDate != null) {
                isStartDate = currentDate.compareTo(sDate) >= 0;
            }
        }
        
        return isStartDate;
    }
    
    //-------------------------------------------------------------------------
    public boolean isCurrentTimeWithinRecurrenceTime(Integer startRecurrenceHour1,
                                                     Integer endRecurrenceHour1) {
        return isTimeWithinRecurrenceTime(startRecurrenceHour1, endRecurrenceHour1,
                                          dateProvider.getValue().getCurrentDate());
    }
    
    //-------------------------------------------------------------------------
    public boolean isTimeWithinRecurrenceTime(final Integer startRecurrenceHour1,
                                              final Integer endRecurrenceHour1,
                                              final Date currentDate) {
        boolean isCurrentTimeWithinRecurrence;
        
        // Without both bounds every time is within the window.
        if (startRecurrenceHour1 == null || endRecurrenceHour1 == null) {
            isCurrentTimeWithinRecurrence = true;
        } else {
            final Date stTime = secToDayTime(startRecurrenceHour1);
            final Date endTime = secToDayTime(endRecurrenceHour1);
            
            if (stTime == null || endTime == null) { // one or both dates is not valid/null
                isCurrentTimeWithinRecurrence = false;
            } else {
                // Example of a window across midnight: start 79200 (22:00) and end 21600 (06:00)
                // accept 23:00 and 05:00 and reject 12:00.
                if (stTime.getTime() > endTime.getTime()) { // start time is after end time:
                                                            // the range begins before
                                                            // midnight and ends after
                                                            // midnight
                    isCurrentTimeWithinRecurrence = !(stTime.getTime() > currentDate.getTime() &&
                                                      currentDate.getTime() >= endTime.getTime());
                } else {
                    // Start is inclusive and end exclusive, so equal bounds match no time. Both
                    // branches compare full timestamps, so currentDate must share the date held by
                    // secToDayTime's calendar.
                    isCurrentTimeWithinRecurrence = !(currentDate.getTime() < stTime.getTime() || 
                                                      currentDate.getTime() >= endTime.getTime());
                }
            }
        }
        
        return isCurrentTimeWithinRecurrence;
    }
    
    //-------------------------------------------------------------------------
    public boolean isCurrentDayWithinSelectedDays(final Integer days) {
        Boolean ok = false;
        
        if (days != null) {
            final Date currentDate = dateProvider.getValue().getCurrentDate();
            // days is a bitmask indexed by Date.getDay, bit 0 for Sunday through bit 6 for
            // Saturday; 62 (bits 1 to 5) selects Monday to Friday. null allows every day.
            ok = (days & (1 << currentDate.getDay())) != 0;
        } else {
            ok = true;
        }
        
        return ok;
    }
    
    //-------------------------------------------------------------------------
    public static String getHourString(final int h, final int m) {
        final StringBuilder curTime = new StringBuilder();
        
        // Values up to 9 get a leading zero, so (9, 5) gives 09:05; the schedule lookups compare
        // against this zero-padded form.
        if (h <= 9) {
            curTime.append('0');
        }
        
        curTime.append(Integer.toString(h));
        curTime.append(':');
        
        if (m <= 9) {
            curTime.append('0');
        }
        
        curTime.append(Integer.toString(m));
        
        return curTime.toString();
    }
    
    //-------------------------------------------------------------------------
    public static String[] createHourlyIntervals(final boolean halfHourlyStep) {
        final int intervalStep = halfHourlyStep ? 30 : 60;
        final int dayMinutes = 24 * 60;
        // 30-minute steps give 48 labels from 00:00 to 23:30; hourly steps give 24, ending at
        // 23:00.
        final String[] result = new String[dayMinutes / intervalStep];
        
        for (int i = 0, time = 0; i < result.length; i++, time += intervalStep) {
            final int h, m;
            
            h = time / 60;
            m = time % 60;
            
            result[i] = getHourString(h, m);
        }
        
        return result;
    }
    
    //-------------------------------------------------------------------------
    public static Calendar getNextScheduleHourTime(final Set<String> scheduledHours,
                                                   final Calendar fromTime) {
        // With the guard equal to fromTime the offset is zero, so the current minute is never
        // chosen and the result is strictly later.
        return getNextScheduleHourTime(scheduledHours, fromTime, fromTime.getTimeInMillis());
    }
    
    //-------------------------------------------------------------------------
    public static Calendar getNextScheduleHourTime(final Set<String> scheduledHours,
                                                   final Calendar fromTime,
                                                   final long guardTimestampMs) {
        if (scheduledHours.isEmpty()) { return null; }
        
        long guardTimestampOffset = guardTimestampMs - fromTime.getTimeInMillis();
        
        if (guardTimestampOffset < 0) {
            guardTimestampOffset = 0;
        }
        
        // A guard later than fromTime lets the current minute count as due, and fromTime is then
        // returned unchanged.
        if (guardTimestampOffset > 0) {
            final String currentCalendarHour = getHourString(fromTime.get(Calendar.HOUR_OF_DAY),
                                                             fromTime.get(Calendar.MINUTE));
            
            if (scheduledHours.contains(currentCalendarHour)) { // fromTime itself is scheduled
                return fromTime;
            }
        }
        
        // Schedule entries must be zero-padded HH:mm strings for the lookup, the sort and the
        // split below to work.
        final String nextTimeStr = getNextScheduleHourEntry(scheduledHours, fromTime);
        
        // Reached only when the chosen entry is itself an empty string, since an empty set already
        // returned above.
        if (nextTimeStr.isEmpty()) {
            AppContext.logger().error(StringDateUtil.class, "getNextScheduleHourTime(): empty schedule value");
            return null;
        }
        
        final String[] timeVal = nextTimeStr.split(":");
        
        final int nexth  = Integer.valueOf(timeVal[0]);
        final int nextm  = Integer.valueOf(timeVal[1]);
        
        final int ch = fromTime.get(Calendar.HOUR_OF_DAY);
        final int cm = fromTime.get(Calendar.MINUTE);
        
        // fromTime is changed in place and returned. Its seconds and milliseconds are kept, and an
        // earlier or equal time of day moves to tomorrow.
        if (nexth < ch || nexth == ch && nextm <= cm) { // time is not later, increase a day
            // Example: from 16:00 with entries 08:00 and 15:00 the entry is 08:00, which is
            // earlier, so the result is 08:00 the next day; from 14:30 it is 15:00 the same day.
            fromTime.add(Calendar.DATE, 1);
            fromTime.set(Calendar.HOUR_OF_DAY, nexth);
            fromTime.set(Calendar.MINUTE, nextm);
        } else { // new time
            fromTime.set(Calendar.HOUR_OF_DAY, nexth); // set to new time
            fromTime.set(Calendar.MINUTE, nextm);
        }
        
        return fromTime;
    }
    
    //-------------------------------------------------------------------------
    public static String getNextScheduleHourEntry(final Set<String> scheduledHours,
                                                  final Calendar fromTime) {
        if (scheduledHours.isEmpty()) { return ""; }
        
        final String nowTime = getHourString(fromTime.get(Calendar.HOUR_OF_DAY), fromTime.get(Calendar.MINUTE));
        final String[] scheduledHoursArray = scheduledHours.toArray(new String[scheduledHours.size()]);
        
        // Zero-padded HH:mm strings sort in time order, so the binary search can use plain string
        // order.
        Arrays.sort(scheduledHoursArray);
        
        int newTimePos = Arrays.binarySearch(scheduledHoursArray, nowTime);
        
        // An exact match moves past the current minute; otherwise the insertion point is the first
        // later entry. Example: with 08:00 and 12:00, 10:15 gives insertion point 1, i.e. 12:00,
        // and 12:00 gives index 2, which wraps to 08:00.
        if (newTimePos >= 0) {
            ++newTimePos;
        } else {
            newTimePos = -newTimePos - 1;
        }
        
        if (newTimePos >= scheduledHoursArray.length) {
            newTimePos = 0;
        }
        
        return scheduledHoursArray[newTimePos];
    }
    
    //-------------------------------------------------------------------------
    public static String getTimeAgoLabel(final long date1,
                                         final long date2, 
                                         final String language) {
        // The division by 1000 truncates toward zero before abs, so the order of the two times
        // does not matter and any gap under 1000 ms yields the moments label.
        final long secondsAgo = (long) Math.floor(Math.abs((date2 - date1) / 1000));
        
        if (secondsAgo < 1) {
            return LocaleManager.getInstance().getTimeMomentsLabel(language);
        }
        
        if (secondsAgo < 60) {
            // < 1 min.
            return LocaleManager.getInstance()
                    .getTimeAgoLabel(LocaleManager.getInstance().getTimeSecondLabel(secondsAgo, 
                            language), language);
        }
        
        if (secondsAgo < 3600) {
            // < 1 h.
            return LocaleManager.getInstance()
                    .getTimeAgoLabel(LocaleManager.getInstance().getTimeMinuteLabel(secondsAgo / 60, 
                            language), language);
        }
        
        // Each bucket shows a whole count of its unit: 5400 seconds falls here as 1 hour, and
        // 90000 seconds reaches the next bucket as 1 day.
        if (secondsAgo < 3600 * 24) {
            // < 1 d.
            return LocaleManager.getInstance().getTimeAgoLabel(
                                    LocaleManager.getInstance().getTimeHourLabel(secondsAgo / 3600, 
                                            language), language);
        }
        
        if (secondsAgo < 3600 * 24 * 7) {
            // < 1 w.
            return LocaleManager.getInstance().getTimeAgoLabel(
                                    LocaleManager.getInstance().getTimeDayLabel(secondsAgo / (3600 * 24), 
                                            language), language);
        }
        
        if (secondsAgo < 3600 * 24 * 30) {
            // < 30 d.
            return LocaleManager.getInstance()
                    .getTimeAgoLabel(
                            LocaleManager.getInstance()
                                    .getTimeWeekLabel(secondsAgo / (3600 * 24 * 7), 
                                                      language), language);
        }
        
        // Months count as 30 days and years as 360 days; the largest product, 31,104,000, fits in
        // an int.
        if (secondsAgo < 3600 * 24 * 30 * 12) {
            // < 360 d.
            return LocaleManager.getInstance()
                    .getTimeAgoLabel(
                            LocaleManager.getInstance()
                                    .getTimeMonthLabel(secondsAgo / (3600 * 24 * 30), 
                                                       language), language);
        }
        
        // years
        return LocaleManager.getInstance()
                .getTimeAgoLabel(
                        LocaleManager.getInstance()
                                .getTimeYearLabel(secondsAgo / (3600 * 24 * 30 * 12), 
                                                  language), language);
    }
    
    //-------------------------------------------------------------------------
    public Lazy<LocalTimeProvider> dateProvider = KoinJavaComponent.inject(LocalTimeProvider.class);
    
    //-------------------------------------------------------------------------
    public static final FastDateFormat clockTimeFormat = FastDateFormat.getInstance("HH:mm:ss:SSS");
    /**
     * Both clock formats use the default time zone and put milliseconds after a colon.
     */
    public static final FastDateFormat clockDateTimeFormat = FastDateFormat.getInstance("dd/MM/yy HH:mm:ss:SSS");

    public static String formatTime(long time) {
    	return clockTimeFormat.format(time);
    }

    public static String formatDateTime(long time) {
    	return clockDateTimeFormat.format(time);
    }

    public static String formatDayTime(Integer dayDurationMs) {
    	// null yields the plain string 0, not 00:00:00.
    	if (dayDurationMs == null) return "0";
    	
    	// UTC keeps time-zone offsets from shifting the duration, so 3,723,000 ms gives 01:02:03;
    	// HH is hour of day, so 25 hours shows as 01:00:00.
    	return FastDateFormat.getInstance(
    		"HH:mm:ss", TimeZone.getTimeZone("UTC")).format(dayDurationMs.longValue());
    }
}
