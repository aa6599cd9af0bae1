/*
 * A stopwatch over TimeProvider active time: begin records start and getDuration reads the time
 * elapsed since then. diffStart and diff let callers time separate spans without moving start. str
 * and diffStr label their value "ms".
 */
package com.evbetia.player.util;

import com.evbetia.player.util.time.TimeProvider;

public class TimeDurationCounter {

        public long start;
        public TimeProvider timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;

        public TimeDurationCounter() {

        }

        public TimeDurationCounter(final TimeProvider timeProvider) {
            this.timeProvider = timeProvider;
        }

        /**
         * Uses the default provider. Without begin, start stays 0 and getDuration returns the raw
         * provider time.
         */
        public TimeDurationCounter(final boolean begin) {
            if (begin) {
                begin();
            }
        }

        public boolean begin() {
            start = timeProvider.getActiveTime();
            return true;
        }

        public long getDuration() {
            return timeProvider.getActiveTime() - start;
        }

        /**
         * With beginNew true this works as a lap timer: it returns the elapsed time and restarts
         * from now.
         */
        public long getDuration(final boolean beginNew) {
            final long result = getDuration();
            if (beginNew) {
                begin();
            }
            return result;
        }

        public String str() {
            return str(false);
        }

        public String str(final boolean beginNew) {
            return  "(" + getDuration(beginNew) + "ms)";
        }

        /**
         * Returns the current time as a token to pass to diff or diffStr later.
         */
        public long diffStart() {
            return timeProvider.getActiveTime();
        }

        public long diff(final long diffStart) {
            return timeProvider.getActiveTime() - diffStart;
        }

        public String diffStr(final long diffStart) {
            return " (" + diff(diffStart) + "ms)";
        }


    }
