/*
 * Collects long samples into time windows and reports the min, max and average for each window.
 * Callers feed values through add and poll getStats. Once a window has lasted longer than
 * measureTreshold nanoseconds, getStats swaps in a fresh LongStatsData, finalizes the old one with
 * calculate and returns it; otherwise it returns null.
 */
package com.evbetia.player.util;

import java.text.DecimalFormat;

public class LongStatCounter {
	
	public static final DecimalFormat msDecimalFormat = new DecimalFormat("#.##");
	
	public LongStatsData currentStats = new LongStatsData();
	/**
	 * Window length in nanoseconds; the default is one second.
	 */
	public long measureTreshold = 1000_000_000L;

	public LongStatCounter() {
	}

	public void add(long val) {
		currentStats.add(val);
	}

	/**
	 * The first call on a window sets its beginTime. A fresh window's clock therefore starts at
	 * the next poll rather than at the swap, though values added in between still count toward it.
	 */
	public LongStatsData getStats() {
		if(currentStats.beginTime <= 0) {
			currentStats.beginTime = System.nanoTime();
		}
		long duration = System.nanoTime() - currentStats.beginTime;
		if(duration > measureTreshold) {
			LongStatsData output = currentStats;
			currentStats = new LongStatsData();
			output.finishTme = System.nanoTime();
			output.calculate();
			return output;
		} else {
			return null;
		}

	}
	
	/**
	 * Converts milliseconds to nanoseconds, e.g. 500 becomes 500,000,000.
	 */
	public void setMeasureTresholdMs(long measureTresholdMs) {
		this.measureTreshold = measureTresholdMs * 1000 * 1000;
	}

	/**
	 * Holds one window: the three largest and three smallest samples, the count, and avg. avg is a
	 * running sum until calculate divides it by count.
	 */
	static public class LongStatsData {

		public volatile boolean calculated = false;
		
		public long beginTime;
		public long finishTme;
		public long duration;
		public long count = 0;
		
		public long max = Integer.MIN_VALUE;
		public long max1 = Integer.MIN_VALUE;
		public long max2 = Integer.MIN_VALUE;
		
		public long min = Integer.MAX_VALUE;
		public long min1 = Integer.MAX_VALUE;
		public long min2 = Integer.MAX_VALUE;
		
		public float avg = 0;
		
		public void reset() {
			this.beginTime = -1;
			this.finishTme = -1;
			this.max = Integer.MIN_VALUE;
			this.max1 = Integer.MIN_VALUE;
			this.max2 = Integer.MIN_VALUE;
			this.min = Integer.MAX_VALUE;
			this.avg = 0;
			this.count = 0;
			this.calculated = false;
		}

		/**
		 * Ignored once calculated. Each bound list shifts down when a new value enters it, e.g.
		 * adding 5, 9, 7 gives max 9, max1 7, max2 5.
		 */
		public void add(long val) {
			if(!calculated) {
				count++;
				if(val > max) {
					max2 = max1;
					max1 = max;
					max = val;
				} else if(val > max1) {
					max2 = max1;
					max1 = val;
				} else if(val > max2) {
					max2 = val;
				}
				
				if(val < min) {
					min2 = min1;
					min1 = min;
					min = val;
				} else if(val < min1) {
					min2 = min1;
					min1 = val;
				} else if(val < min2) {
					min2 = val;
				}
				
				avg += val;
			}
		}
		
		/**
		 * Turns the sum into the mean and fixes the duration. With no samples, avg becomes -1. It
		 * must be called once, after finishTme is set, as getStats does, because a second call
		 * would divide again.
		 */
		public void calculate() {
			calculated = true;
			
			duration = finishTme - beginTime;
			if(count > 0) {
				avg /= count;
			} else {
				avg = -1;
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
			return duration / (1000 * 1000);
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
		 * These millisecond getters treat the stored values as nanoseconds and drop the fraction,
		 * e.g. 2,500,000 becomes 2.
		 */
		public long getMaxMs() {
			return (long)(max / 1e6);
		}

		public long getMax1Ms() {
			return (long)(max1 / 1e6);
		}

		public long getMax2Ms() {
			return (long)(max2 / 1e6);
		}

		public long getMinMs() {
			return (long)(min / 1e6);
		}

		public long getMin1Ms() {
			return (long)(min1 / 1e6);
		}

		public long getMin2Ms() {
			return (long)(min2 / 1e6);
		}

		public long getAvgMs() {
			return (long)(avg / 1e6);
		}

		public boolean isCalculated() {
			return calculated;
		}
		
	}
}
