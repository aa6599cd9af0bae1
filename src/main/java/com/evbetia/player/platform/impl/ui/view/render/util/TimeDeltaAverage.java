/*
 * Keeps a running average of the last maxAvCount frame intervals in nanoseconds, using a circular
 * buffer and a running total so each update takes constant time.
 */
package com.evbetia.player.platform.impl.ui.view.render.util;

import com.evbetia.player.util.LongCircularArray;

public class TimeDeltaAverage {
  private LongCircularArray frameDeltas;
  private final int framesAvCapacitiy;
  private long frameDeltasTotal = 0;
  private long lastFrameTime = 0;

  public TimeDeltaAverage(int maxAvCount) {
    framesAvCapacitiy = maxAvCount;
    frameDeltas = new LongCircularArray(framesAvCapacitiy);
  }

  public long getFrameDelta(long nanoTime) {
    long currentTime = nanoTime;
    // The first call after construction or clear has no earlier time and assumes 16 ms.
    long delta = (lastFrameTime != 0) ? (currentTime - lastFrameTime) : (long) 16e6;
    lastFrameTime = currentTime;
    // A gap over 160 ms returns -1 and is not averaged, but lastFrameTime still moves, so the next
    // call measures from this frame.
    if (delta > 160e6) {
      return -1L;
    }

    if (frameDeltas.size() == framesAvCapacitiy) {
      frameDeltasTotal -= frameDeltas.popFirst();
    }
    frameDeltas.addLast(delta);
    frameDeltasTotal += delta;
    // With capacity 3 and deltas of 16, 17 and 18 ms, a fourth delta of 20 ms drops the 16 and
    // yields 55 ms / 3, truncated to 18333333 ns.
    return frameDeltasTotal / frameDeltas.size();
  }

  public void clear() {
    while (frameDeltas.size() > 0) {
      frameDeltas.popLast();
    }
    frameDeltasTotal = 0;
    lastFrameTime = 0;
  }
}
