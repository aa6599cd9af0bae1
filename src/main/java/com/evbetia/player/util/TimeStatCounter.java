/*
 * Collects nanosecond timings of start/end intervals into a TimeStatsData window and hands the
 * window out once it has lasted longer than measureTreshold (1 s by default), replacing it with a
 * fresh one. Each window tracks the count, the sum (turned into an average), the three largest and
 * three smallest samples, and after calculate its duration and samples per second. getStats swaps
 * in a new object, so this counter no longer writes to a returned window, and calculated blocks
 * any further add on it.
 */
package com.evbetia.player.util;

import java.text.DecimalFormat;

public class TimeStatCounter {

    public long startTime;

    /**
     * 1,000,000,000 ns, which is one second.
     */
    public long measureTreshold = 1000L*1000*1000;

    public TimeStatsData currentStats = new TimeStatsData();

    /**
     * A fresh window's beginTime is 0, so the first start after a swap also opens the window.
     */
    public void start() {
        startTime = System.nanoTime();
        if (currentStats.beginTime <= 0) {
            currentStats.beginTime = System.nanoTime();
        }
    }

    /**
     * A fresh window has beginTime 0 until start runs, so an interval that spans a getStats swap
     * is dropped.
     */
    public void end() {
        if (currentStats.beginTime > 0) {
            currentStats.add(System.nanoTime() - startTime);
        }

        // -1 marks that no interval is open.
        startTime = -1;
    }

    /**
     * Returns null while the current window is younger than the threshold. For example, with a 1 s
     * threshold and a window begun 0.4 s ago, nothing is returned.
     */
    public TimeStatsData getStats() {
        final long passed = System.nanoTime() - currentStats.beginTime;

        if (passed > measureTreshold) {

            final TimeStatsData measuredStats = currentStats;
            currentStats = new TimeStatsData();
            measuredStats.finishTme = System.nanoTime();
            measuredStats.calculate();
            return measuredStats;
        } else {
            return null;
        }
    }

    public static final DecimalFormat msDecimalFormat = new DecimalFormat("#.##");

    /**
     * Converts ms to ns: 250 gives 250,000,000.
     */
    public void setMeasureTresholdMs(final long ms) {
        measureTreshold = 1000*1000* ms;
    }

    public static class TimeStatsData {
        public long beginTime;
        public long finishTme;
        public long duration;
        /**
         * Sentinels that the first real samples replace; a rank no sample reached keeps its
         * sentinel, for example max2 after only two samples.
         */
        public long max = Integer.MIN_VALUE;
        public long max1 = Integer.MIN_VALUE;
        public long max2 = Integer.MIN_VALUE;
        public long min = Integer.MAX_VALUE;
        public long min1 = Integer.MAX_VALUE;
        public long min2 = Integer.MAX_VALUE;
        public float avg = 0.0f;
        public long count =0;
        public long tps;

        /**
         * Once true, add ignores new samples.
         */
        public volatile boolean calculated = false; // lock boolean

        public void reset() {
            beginTime = -1;
            finishTme = -1;
            max = Integer.MIN_VALUE;
            max1 = Integer.MIN_VALUE;
            max2 = Integer.MIN_VALUE;
            min = Integer.MAX_VALUE;
            min1 = Integer.MAX_VALUE;
            min2 = Integer.MAX_VALUE;
            avg = 0;
            count = 0;
            calculated = false;
        }

        /**
         * Shifts the ranks down when a new extreme arrives. Samples 5, 9, 7 leave max, max1 and
         * max2 at 9, 7, 5 and min, min1 and min2 at 5, 7, 9.
         */
        public void add(final long delta) {
            if (!calculated) {
                ++count;

                if (delta > max) {
                    max2 = max1;
                    max1 = max;
                    max = delta;
                } else if (delta > max1) {
                    max2 = max1;
                    max1 = delta;
                } else if (delta > max2) {
                    max2 = delta;
                }

                if (delta < min) {
                    min2 = min1;
                    min1 = min;
                    min = delta;
                } else if (delta < min1) {
                    min2 = min1;
                    min1 = delta;
                } else if (delta < min2) {
                    min2 = delta;
                }

                // avg holds the running sum until calculate divides it.
                avg += delta;
            }
        }

        /**
         * avg becomes sum/count and tps becomes samples per nanosecond scaled to seconds; 50
         * samples over 2e9 ns gives 25. With no samples, avg is -1 and tps is 0.
         */
        public void calculate() {
            calculated = true;
            duration = finishTme - beginTime;
            if (count > 0) {
                avg /= count;
                // Long integer arithmetic, so the rate is truncated.
                tps = 1000*1000*1000* count /duration;
            } else {
                avg = -1;
                tps = 0;
            }
        }

        public long getBeginTime() {
            return beginTime;
        }

        public long getFinishTme() {
            return finishTme;
        }

        public long getDuration() {
            return duration;
        }

        public long getDurationMs() {
            return duration / 1000000; // in millis
        }

        public long getCount() {
            return count;
        }

        public long getMax() {
            return max;
        }

        public long getMax1() {
            return max1;
        }

        public long getMax2() {
            return max2;
        }

        public long getMin() {
            return min;
        }

        public long getMin1() {
            return min1;
        }

        public long getMin2() {
            return min2;
        }

        public float getAvg() {
            return avg;
        }

        /**
         * These ns-to-ms getters truncate toward zero.
         */
        public long getMaxMs() {
            return (long)(((double)max) / 1000000.0);
        }

        public long getMax1Ms() {
            return (long)(((double)max1) / 1000000.0);
        }

        public long getMax2Ms() {
            return (long)(((double)max2) / 1000000.0);
        }

        public long getMinMs() {
            return (long)(((double)min) / 1000000.0);
        }

        public long getMin1Ms() {
            return (long)(((double)min1) / 1000000.0);
        }

        public long getMin2Ms() {
            return (long)(((double)min2) / 1000000.0);
        }

        public long getAvgMs() {
            return (long)(((double)avg) / 1000000.0);
        }

        public boolean isCalculated() {
            return calculated;
        }

        public long getTPS() {
            return tps;
        }
    }

}
