/*
 * Text span that replaces a paint's typeface with either a typeface given directly or one resolved
 * from a font holder. Both measuring and drawing go through apply, so text is measured with the
 * same typeface it is drawn with. Styles the paint asked for but the typeface lacks are emulated
 * with fake bold and a skew.
 */
package com.evbetia.player.platform.impl.text;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.base.font.FontHolder;
import com.evbetia.player.platform.PlatformImpl;

public class CustomTypefaceSpan extends MetricAffectingSpan {
  public Typeface  typeface;
  public FontHolder typefaceHolder;

  public CustomTypefaceSpan(final Typeface typeFace) {
    typeface = typeFace;
  }

  public CustomTypefaceSpan(final FontHolder typefaceHolder) {
    this.typefaceHolder = typefaceHolder;
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    apply(ds);
  }

  @Override
  public void updateMeasureState(TextPaint p) {
    apply(p);
  }

  /**
   * Rendering flags are set on every call, even when no typeface resolves and the paint keeps its
   * own typeface.
   */
  public final void apply(Paint paint) {
    paint.setSubpixelText(true);
    paint.setHinting(Paint.HINTING_ON);
    paint.setDither(true);
    paint.setLinearText(true);
    paint.setAntiAlias(true);

    Typeface tf = getTypeface();
    if (tf != null) {
      Typeface oldTypeface = paint.getTypeface();
      // A paint with no typeface counts as style 0, normal, so nothing is emulated.
      int oldStyle = oldTypeface != null ? oldTypeface.getStyle() : 0;
      // styles requested by the paint but missing in the typeface are emulated
      int fake = oldStyle & ~tf.getStyle();
      // Example: a paint style of BOLD_ITALIC (3) over a BOLD typeface (1) gives fake = 3 & ~1 =
      // 2, so only italic is emulated, with a -0.25 skew.
      if ((fake & Typeface.BOLD) != 0) {
        paint.setFakeBoldText(true);
      }
      if ((fake & Typeface.ITALIC) != 0) {
        paint.setTextSkewX(-0.25f);
      }
      paint.setTypeface(tf);
    } else {
      // A missing typeface is logged only when debug logging is on for this span, and the paint
      // keeps the typeface it already had.
      if (AppContext.logger().isDebug(this)) {
        if (typefaceHolder == null) {
          AppContext.logger().warn(this, "no typeface loaded for span, using default");
        } else {
          AppContext.logger().warn(this, "no typeface '" + typefaceHolder.getFamilyName() + "' loaded for span, using default");
        }
      }
    }
  }

  /**
   * A typeface given directly wins. Otherwise the holder is resolved through PlatformImpl on every
   * call, and apply treats a null result as a missing font.
   */
  public Typeface getTypeface() {
    if (typeface == null) {
      return typefaceHolder != null ? PlatformImpl.getTypeface(typefaceHolder) : null;
    }
    return typeface;
  }

  public FontHolder getTypefaceHolder() {
    return typefaceHolder;
  }
}
