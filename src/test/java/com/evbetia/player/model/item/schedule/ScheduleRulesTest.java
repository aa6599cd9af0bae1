/*
 * Fixes the clock through Koin: fixClock replaces StringDateUtil's dateProvider with a fixed
 * LocalTimeProvider and then fetches PlayScheduleValidator, so every rule is judged at the same
 * Wednesday 10:00. The helpers build a Schedule with at most one date range, one daytime range and
 * a weekday mask, and allowed wraps schedules into a SchedulingConfig. The tests cover range
 * bounds, unparsable dates, yearly ranges, daytime ranges over midnight, weekday bits, combined
 * parts, looping, legacy fields and next-start computation.
 */
package com.evbetia.player.model.item.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.model.item.schedule.models.DateRange;
import com.evbetia.player.model.item.schedule.models.DaytimeRange;
import com.evbetia.player.model.item.schedule.models.Schedule;
import com.evbetia.player.model.item.schedule.models.SchedulingConfig;
import com.evbetia.player.model.item.schedule.models.SchedulingLegacyConverter;
import com.evbetia.player.model.item.schedule.models.TimingOptions;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.time.LocalTimeProvider;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import kotlin.LazyKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;

/** Rules deciding whether an item may play now; the clock is fixed at Wednesday 2026-06-17 10:00:00. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

    /**
     * Counting from Sunday at bit 0, Wednesday is bit 3, giving the value 8.
     */
    private static final int WEDNESDAY = 1 << 3; // Sunday is bit 0
    private final LocalTimeProvider clock = new LocalTimeProvider() {
        @Override
        public Calendar getCalendar() {
            Calendar cal = Calendar.getInstance();
            // clear zeroes the milliseconds, so the date bounds below compare to the exact second.
            cal.clear();
            cal.set(2026, Calendar.JUNE, 17, 10, 0, 0);
            return cal;
        }

        @Override
        public Date getCurrentDate() {
            return getCalendar().getTime();
        }

        @Override
        public long getCurrentDayTimeInSeconds() {
            // 10 hours times 3600 gives 36000 seconds since midnight, the same instant as
            // getCalendar.
            return 10 * 3600;
        }
    };
    private PlayScheduleValidator validator;

    @Before
    public void fixClock() {
        StringDateUtil dates = KoinJavaComponent.get(StringDateUtil.class);
        // lazyOf wraps the clock as an already-initialised value; this happens before the
        // validator is fetched.
        dates.dateProvider = LazyKt.lazyOf(clock);
        validator = KoinJavaComponent.get(PlayScheduleValidator.class);
    }

    private static Schedule schedule(DateRange date, DaytimeRange hours, Integer days) {
        Schedule s = new Schedule();
        // A missing part is passed as a null list, not an empty one; the tests show that a null
        // part does not restrict play.
        s.setDates(date == null ? null : Collections.singletonList(date));
        s.setHoursOfDay(hours == null ? null : Collections.singletonList(hours));
        s.setDaysOfWeek(days);
        return s;
    }

    private boolean allowed(Schedule... schedules) {
        return validator.isAllowedToPlay(new SchedulingConfig(Arrays.asList(schedules)));
    }

    private boolean inDates(String from, String to, Boolean yearly) {
        return allowed(schedule(new DateRange(from, to, yearly), null, null));
    }

    private boolean inHours(int from, int to) {
        return allowed(schedule(null, new DaytimeRange(from, to), null));
    }

    @Test
    public void noScheduleMeansNoRestriction() {
        assertTrue(validator.isAllowedToPlay(null));
        assertTrue(validator.isAllowedToPlay(new SchedulingConfig()));
        assertTrue(validator.isAllowedToPlay(new SchedulingConfig(Collections.emptyList())));
    }

    @Test
    public void dateRangeStartIsInclusiveAndExpiryExclusive() {
        // A start equal to now allows play, while a start one second later does not; an expiry one
        // second after now allows play, and an expiry equal to now does not.
        assertTrue(inDates("2026-06-17 10:00:00", null, false));
        assertFalse(inDates("2026-06-17 10:00:01", null, false));
        assertTrue(inDates(null, "2026-06-17 10:00:01", false));
        assertFalse(inDates(null, "2026-06-17 10:00:00", false));
        // A range that ended before now does not allow play.
        assertFalse(inDates("2026-01-01 00:00:00", "2026-02-01 00:00:00", false));
        assertTrue(inDates(StringDateUtil.START_DEFAULT_DATE, StringDateUtil.EXPIRE_DEFAULT_DATE, false));
    }

    @Test
    public void unparsableDatesNeverAllowPlay() {
        // Dates that are not in the yyyy-MM-dd HH:mm:ss form of the other cases make the check
        // fail.
        assertFalse(inDates("17.06.2026", null, false));
        assertFalse(inDates(null, "tomorrow", false));
    }

    @Test
    public void yearlyRangeIgnoresItsYear() {
        // With yearly set, a June-to-July range covers the current day whatever year it names.
        assertTrue(inDates("2019-06-01 00:00:00", "2019-07-01 00:00:00", true));
        assertFalse(inDates("2019-06-01 00:00:00", "2019-07-01 00:00:00", false));
        // A yearly range from July to August excludes the current June day.
        assertFalse(inDates("2030-07-01 00:00:00", "2030-08-01 00:00:00", true));
    }

    @Test
    public void daytimeRangeIsHalfOpenAndMayCrossMidnight() {
        // 36000-39600 includes now at its start; 32400-36000 ends exactly at now, so now is
        // excluded; 79200-43200 wraps past midnight up to 43200, so 36000 is inside; 79200-21600
        // ends at 21600, so it is not.
        assertTrue(inHours(36000, 39600));
        assertFalse(inHours(32400, 36000));
        assertTrue(inHours(79200, 43200));
        assertFalse(inHours(79200, 21600));
        assertFalse("-1 marks an unset time", inHours(-1, 39600));
    }

    @Test
    public void daysOfWeekMaskHasSundayAtBitZero() {
        assertTrue(allowed(schedule(null, null, WEDNESDAY)));
        // 0x7F sets all seven day bits; clearing bit 3 leaves every day except Wednesday.
        assertFalse(allowed(schedule(null, null, 0x7F & ~WEDNESDAY)));
    }

    @Test
    public void allPartsOfAScheduleMustMatchButOneScheduleIsEnough() {
        DateRange now = new DateRange("2026-06-01 00:00:00", "2026-07-01 00:00:00", false);
        DaytimeRange morning = new DaytimeRange(36000, 39600);
        DaytimeRange evening = new DaytimeRange(64800, 72000);
        // ~WEDNESDAY clears only bit 3, so the date and hours match but the day does not.
        assertFalse(allowed(schedule(now, morning, ~WEDNESDAY)));
        assertFalse(allowed(schedule(now, evening, WEDNESDAY)));
        // The first schedule fails on its hours and the second passes, and one passing schedule is
        // enough.
        assertTrue(allowed(schedule(now, evening, null), schedule(now, morning, WEDNESDAY)));

        Schedule twoWindows = schedule(now, evening, null);
        // The two daytime ranges in one schedule are alternatives: the morning one matches.
        twoWindows.setHoursOfDay(Arrays.asList(evening, morning));
        assertTrue(allowed(twoWindows));
    }

    @Test
    public void loopedOnlyWhenForcedDurationAndPlayable() {
        Schedule playable = schedule(null, new DaytimeRange(36000, 39600), null);
        Schedule notNow = schedule(null, new DaytimeRange(64800, 72000), null);
        // Looping is checked with the second TimingOptions argument set to true, and only a
        // schedule that allows play now reports looping.
        playable.setTimingOptions(new TimingOptions(null, true));
        notNow.setTimingOptions(new TimingOptions(null, true));
        assertTrue(validator.isLoopedOnSchedule(new SchedulingConfig(Collections.singletonList(playable))));
        assertFalse(validator.isLoopedOnSchedule(new SchedulingConfig(Collections.singletonList(notNow))));
        // With the second argument false, a schedule that plays now is not looped.
        playable.setTimingOptions(new TimingOptions(true, false));
        assertFalse(validator.isLoopedOnSchedule(new SchedulingConfig(Collections.singletonList(playable))));
        assertFalse(validator.isLoopedOnSchedule(new SchedulingConfig()));
    }

    @Test
    public void legacyFieldsRestrictOnlyWhatTheySet() {
        // The default dates, a full-day range of 0 to 86400 and the mask 0xFF restrict nothing.
        assertTrue(validator.isAllowedToPlay(SchedulingLegacyConverter.createConfig(
                StringDateUtil.START_DEFAULT_DATE, StringDateUtil.EXPIRE_DEFAULT_DATE, 0, 86400, 0xFF)));
        // An expiry at 09:00 on the same day has already passed at 10:00.
        assertFalse(validator.isAllowedToPlay(SchedulingLegacyConverter.createConfig(
                StringDateUtil.START_DEFAULT_DATE, "2026-06-17 09:00:00", 0, 86400, 0xFF)));
        assertFalse(validator.isAllowedToPlay(SchedulingLegacyConverter.createConfig(
                null, null, 0, 86400, 0x7F & ~WEDNESDAY)));
        // A null mask adds no day rule, but 64800-72000 does not include now.
        assertFalse(validator.isAllowedToPlay(SchedulingLegacyConverter.createConfig(
                null, null, 64800, 72000, null)));
    }

    @Test
    public void nextStartTimeWaitsForTomorrowOnceTodaysHasPassed() {
        ScheduleUtils utils = new ScheduleUtils(clock);
        // A later start is the difference: 39600 - 36000 = 3600; a start equal to now waits a full
        // 86400; a past start 3600 waits 86400 - 36000 + 3600 = 54000.
        assertEquals(3600, utils.calculateStartTime(39600));
        assertEquals(86400, utils.calculateStartTime(36000));
        assertEquals(54000, utils.calculateStartTime(3600));
    }

    @Test
    public void aSingleScheduledTimeEqualToNowIsNextDueTomorrow() {
        Calendar from = Calendar.getInstance();
        from.clear();
        from.set(2026, Calendar.JUNE, 17, 10, 0, 0);
        // A single time equal to the from-time is not counted as due now, so the result is 10:00
        // on the next day.
        Calendar next = StringDateUtil.getNextScheduleHourTime(Collections.singleton("10:00"), from);
        assertEquals(18, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, next.get(Calendar.MINUTE));
    }
}
