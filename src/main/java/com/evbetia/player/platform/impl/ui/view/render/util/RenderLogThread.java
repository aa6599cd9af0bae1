/*
 * Polls a TimeStatCounter every 200 ms and prints a one-line summary of its timing statistics to
 * standard output until the thread is interrupted. The same StringBuilder is cleared and reused
 * for each line, and nothing is printed while the counter has no samples.
 */
package com.evbetia.player.platform.impl.ui.view.render.util;

import com.evbetia.player.util.TimeStatCounter;

public class RenderLogThread extends Thread {
  TimeStatCounter statCounter;
  StringBuilder out = new StringBuilder();
  String tag;

  public RenderLogThread(TimeStatCounter statCounter, String tag) {
    this.statCounter = statCounter;
    this.tag = tag;
  }

  @Override
  public void run() {
    while (!isInterrupted()) {
      TimeStatCounter.TimeStatsData drawStats = statCounter.getStats();
      if (drawStats != null && drawStats.getCount() > 0) {

        out.setLength(0);
        out.append(tag);
        out.append(" avg:");
        out.append(drawStats.getAvgMs());
        out.append(" max:");
        out.append(drawStats.getMaxMs());
        out.append(" ");
        out.append(drawStats.getMax1Ms());
        out.append(" ");
        out.append(drawStats.getMax2Ms());
        out.append(" min:");
        out.append(drawStats.getMinMs());
        out.append(" ");
        out.append(drawStats.getMin1Ms());
        out.append(" ");
        out.append(drawStats.getMin2Ms());
        out.append(" fps:");
        out.append(drawStats.getTPS());
        out.append(" cnt:");
        out.append(drawStats.getCount());
        out.append(" prd:");
        out.append(drawStats.getDurationMs());
        out.append(" mfps:");
        // Divides one second in nanoseconds by the average time, which gives frames per second
        // when that time is in nanoseconds: an average of 16,666,667 prints about 60.
        out.append(TimeStatCounter.msDecimalFormat.format(1000 * 1000000f / drawStats.getAvg()));
        out.append(" ");
        // The longest time gives the lowest rate and the shortest time the highest, so this part
        // prints slowest..fastest.
        out.append(TimeStatCounter.msDecimalFormat.format(1000000000L / drawStats.getMax()));
        out.append("..");
        out.append(TimeStatCounter.msDecimalFormat.format(1000000000L / drawStats.getMin()));
        System.out.println(out);
      }
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        // sleep clears the interrupt flag when it throws, so the flag is set again here to end the
        // while loop.
        this.interrupt();
      }
    }
  }
}
