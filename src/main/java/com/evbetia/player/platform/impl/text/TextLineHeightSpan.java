package com.evbetia.player.platform.impl.text;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

import androidx.annotation.FloatRange;
import androidx.annotation.Px;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Gives each line in its range a height of lineHeight px. The difference from the font's own
 * height is split between top and bottom.
 */
public class TextLineHeightSpan implements LineHeightSpan.WithDensity {

  public final float fontSize;
  public final float lineHeight;
  public final int   start;
  public final int   end;


  // metrics chosen for the last line, kept per paint
  public final static Map<TextPaint, MetricData> lastMetricData = new WeakHashMap<>();

  /**
   * @param size font size
   * @param height desired line height
   * @param start start of the affected text
   * @param end end of the affected text
   */
  public TextLineHeightSpan(@FloatRange(from = 1.0) @Px float size, @FloatRange(from = 0.1f) float height, int start, int end) {
    this.fontSize = size;
    this.lineHeight = height;
    this.start = start;
    this.end = end;
  }

  @Override
  public void chooseHeight(CharSequence text, int lineStart, int lineEnd, int spanstartv, int lineV, Paint.FontMetricsInt fm, TextPaint paint) {
    int lineSize = fm.descent - fm.ascent;
    // Lines with empty metrics or outside [start, end] are left unchanged. Both bounds are
    // inclusive, so a line touching end is still adjusted.
    if (lineSize <= 0 || lineStart > end || lineEnd < start) {
      return;
    }

    // State is kept per paint and shared by every span using that paint. Weak keys let paints be
    // collected.
    MetricData lastData = lastMetricData.get(paint);
    if (lastData == null) {
      lastData = new MetricData();

      lastMetricData.put(paint, lastData);
    }

    // This changes the text size of the caller's paint, not a copy.
    paint.setTextSize(fontSize);

    Paint.FontMetrics pfm = paint.getFontMetrics();
    float originSize = pfm.descent - pfm.ascent;

    // Example: ascent -18.6, descent 4.8 (origin 23.4), lineHeight 24. repair = 0.6, ascent =
    // ceil(-18.9) = -18, descent = floor(-18 + 24) = 6, giving a 24px line.
    float repair = lineHeight - originSize;
    if (originSize > 0) {

      int ascent = (int) Math.ceil(pfm.ascent - repair / 2f); // need to be more or equal
      int descent = (int) Math.floor(ascent + lineHeight); // need to be less or equal

      // The same lineV with fm still holding the stored result means another span on this line
      // in this layout pass, so several spans on one line merge instead of the last one winning.
      if (lastData.lineV == lineV && fm.ascent == lastData.ascent && fm.descent == lastData.descent) {
        // same line: keep the widest metrics of all spans on it
        fm.ascent = Math.min(ascent, lastData.ascent);
        fm.descent = Math.max(descent, lastData.descent);
      } else {
        fm.ascent = ascent;
        fm.descent = descent;
      }
      // The stored result becomes the baseline for the next span on the same line.
      lastData.ascent = fm.ascent;
      lastData.descent = fm.descent;
      lastData.lineV = lineV;
    }
  }

  @Override
  public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
    // For WithDensity spans the layout uses the TextPaint overload above. Calling this one
    // directly throws.
    throw new NotImplementedException("plain line height is not implemented");
  }

  public static class MetricData {
    /**
     * -1 matches no line before the first layout.
     */
    public int lineV = -1;
    public int ascent;
    public int descent;
  }
}
