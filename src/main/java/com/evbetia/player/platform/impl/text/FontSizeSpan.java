/*
 * A text span that sets one exact pixel size and applies it both when measuring and when drawing,
 * so layout widths match the drawn glyphs.
 */
package com.evbetia.player.platform.impl.text;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the text size of a span in pixels (a float, unlike AbsoluteSizeSpan).
 */
public class FontSizeSpan extends MetricAffectingSpan {
  private final float fontSize;

  public FontSizeSpan(float fontSize) {
    this.fontSize = fontSize;
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    ds.setTextSize(fontSize);
  }

  @Override
  public void updateMeasureState(TextPaint paint) {
    paint.setTextSize(fontSize);
  }
}
