/*
 * Averages the last maxSize values using a running total. Once the window is full, add evicts the
 * oldest value and subtracts it, e.g. with maxSize 3, adding 1, 2, 3, 4 leaves 2, 3, 4 with an
 * average of 3.
 */
package com.evbetia.player.util;

public class LongMovingAverage {

	public final LongCircularArray entries;
	public long total = 0;
	public final int maxSize;

	public LongMovingAverage(int maxSize) {
		this.entries = new LongCircularArray(maxSize);
		this.maxSize = maxSize;
	}

	public long getAverage() {
		int size = entries.size();
		// Integer division truncates, and an empty window returns 0.
		return size == 0 ? 0 : total / size;
	}

	public void add(long val) {
		if(entries.size() == maxSize) {
			total -= entries.popFirst();
		}
		entries.addLast(val);
		total += val;
	}

}
