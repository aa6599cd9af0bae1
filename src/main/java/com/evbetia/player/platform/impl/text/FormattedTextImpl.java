/*
 * Builds styled text on top of Android spannables. A mutable builder and a fixed-length string
 * share static helpers that turn colour, size, font, underline, style and alignment requests into
 * spans over start to end. The layout version decides preprocessing: from version 4 on, hyphens
 * between word characters get a zero-width space so lines can break there, and font sizes also add
 * a line-height span. Font families resolve through the FontManager first, then through font files
 * in the local cache, then through a system typeface. Per-family results are kept in a shared
 * static cache.
 */
package com.evbetia.player.platform.impl.text;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontElement;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.PlatformImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Mutable variant. Text added through insertAt and replaceAt is preprocessed the same way as
 * constructor text, so hyphen handling also applies to those edits.
 */
public class FormattedTextImpl extends SpannableStringBuilder implements IFormattedText {
  public static final String ALIGN_LEFT    = "left";
  public static final String ALIGN_RIGHT   = "right";
  public static final String ALIGN_CENTER  = "center";
  public static final String ALIGN_JUSTIFY = "justify";

  /**
   * Line height as a multiple of the font size, so a 20 px font gets a 24 px line.
   */
  @SuppressWarnings("SpellCheckingInspection")
  public static final float lineHeightDefault = 1.2f;

  /**
   * Shared by all instances and threads. Lookups lock the map itself, and each entry is locked on
   * its own while its font loads. A family is stored under its given name and under its lower-case
   * English form.
   */
  public static final Map<String, TypefaceEntry> typefaceCache  = new HashMap<>();
  // hyphen between two word characters
  public static final Pattern                    JOINED_HYPHEN = Pattern.compile("(?<=\\w)-(?=\\w)");

  public final int layoutVersion;

  public FormattedTextImpl(final int layoutVersion) {
    this.layoutVersion = layoutVersion;
  }

  public FormattedTextImpl(final CharSequence text, final int layoutVersion) {
    super(preprocessText(text, layoutVersion));
    this.layoutVersion = layoutVersion;
  }

  @Override
  public int getLayoutVersion() {
    return layoutVersion;
  }

  @Override
  public IFormattedText insertAt(final int start, final CharSequence tb) {
    super.insert(start, preprocessText(tb, layoutVersion));
    return this;
  }

  @Override
  public IFormattedText replaceAt(final int start, final int end, final CharSequence tb) {
    super.replace(start, end, preprocessText(tb, layoutVersion));
    return this;
  }

  @Override
  public void setTextColor(int color, int start, int end) {
    setSpan(new ForegroundColorSpan(GraphicsUtil.getColorValue(color, 1f)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  @Override
  public void setTextColor(int color, float opacity, int start, int end) {
    setSpan(new ForegroundColorSpan(GraphicsUtil.getColorValue(color, opacity)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  @Override
  public void setFontSize(float fontSize, int start, int end) {
    // Exclusive-exclusive flags keep text inserted exactly at a boundary from taking on the size.
    setSpan(new FontSizeSpan(fontSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    if (layoutVersion >= 4) {
      // Example: setFontSize(20, 0, 5) at version 4 adds a span asking for 24 px lines. The span
      // also stores 0 and 5, so it adjusts only lines that overlap that range.
      setSpan(new TextLineHeightSpan(fontSize, lineHeightDefault * fontSize, start, end), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  @Override
  public void setFontFamily(String font, boolean bold, boolean italic, FontManager fontManager, int start, int end) {
    setSpan(createTypefaceSpan(font, bold, italic, fontManager), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  @Override
  public void setUnderline(int start, int end) {
    setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  @Override
  public void setTextStyle(boolean bold, boolean italic, int start, int end) {
    setSpan(new StyleSpan(getTypefaceFontStyle(bold, italic)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  @Override
  public void setAlign(final String align, final boolean isRtl, int start, int end) {
    setAlign(this, align, isRtl, start, end);
  }

  /**
   * Maps the logical names to layout alignments according to text direction. Left is the normal
   * side in left-to-right text and the opposite side in right-to-left text, and right is the
   * reverse. An unknown or null name adds no span.
   */
  public static void setAlign(Spannable spannable, String align, boolean isRTL, int start, int end) {
    if (ALIGN_CENTER.equals(align)) {
      spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else if ((ALIGN_LEFT.equals(align) && !isRTL) || (ALIGN_RIGHT.equals(align) && isRTL)) {
      spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else if ((ALIGN_RIGHT.equals(align) && !isRTL) || (ALIGN_LEFT.equals(align) && isRTL)) {
      spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // justify is shown with center align
    } else if (ALIGN_JUSTIFY.equals(align)) {
      spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  @Override
  public IFormattedString.FormatRenderBlock createRenderBlock(CharSequence text, int start, int end) {
    // The block keeps its chunk text as its own caching spannable and is attached as a span over
    // its range, so getRenderBlocks can find it later.
    final CharSequence blockChunk = new QueryCachingSpannableString(text);
    final IFormattedString.FormatRenderBlock block = new IFormattedString.FormatRenderBlock(blockChunk, start, end);
    setSpan(block, start, end, 0);
    return block;
  }

  @Override
  public IFormattedString.FormatRenderBlock[] getRenderBlocks() {
    // Queries the whole text, so every block attached by createRenderBlock is returned whatever
    // its range.
    return getSpans(0, length(), IFormattedString.FormatRenderBlock.class);
  }

  public static int getTypefaceFontStyle(boolean bold, boolean italic) {
    // Bold and italic together give BOLD_ITALIC, and neither gives NORMAL.
    return bold ? (italic ? Typeface.BOLD_ITALIC : Typeface.BOLD) : (italic ? Typeface.ITALIC : Typeface.NORMAL);
  }

  /**
   * Looks for a .ttf in the local font cache, first under the name as given and then lower-cased,
   * and falls back to a system typeface when neither file exists. The map lock covers only lookup
   * and insert, while the slow file load runs under the entry lock, so loading one family does not
   * block others.
   */
  public static Typeface createCustomTypeface(String fontFamily, boolean bold, boolean italic) {
    TypefaceEntry typefaceEntry;

    synchronized (typefaceCache) {
      typefaceEntry = typefaceCache.get(fontFamily);

      // A new entry is registered under both spellings, so a later lookup in either form finds the
      // same entry and the font is not loaded twice.
      if (typefaceEntry == null) {
        typefaceEntry = new TypefaceEntry();
        typefaceCache.put(fontFamily, typefaceEntry);
        typefaceCache.put(fontFamily.toLowerCase(Locale.ENGLISH), typefaceEntry);
      }
    }

    synchronized (typefaceEntry) {
      // Loaded once per family. A system fallback typeface is created in the style each call
      // asks for.
      if (typefaceEntry.getTypeface() == null) {

        @SuppressWarnings("deprecation") File customTypeFace = AppContext.getInstance().getCacheManager().getLocalFont(fontFamily + ".ttf");
        AppContext.logger().info(FormattedTextImpl.class, "trying font " + fontFamily + " in " + customTypeFace);

        if (!customTypeFace.exists()) {
          customTypeFace = AppContext.getInstance().getCacheManager().getLocalFont(fontFamily.toLowerCase(Locale.ENGLISH) + ".ttf");
          AppContext.logger().info(FormattedTextImpl.class, "trying font " + fontFamily + " in " + customTypeFace);
        }

        if (customTypeFace.exists()) {
          AppContext.logger().info(FormattedTextImpl.class, "loading custom font file " + customTypeFace + " for font " + fontFamily);
          typefaceEntry.setTypeface(Typeface.createFromFile(customTypeFace));
        } else {
          AppContext.logger().error(FormattedTextImpl.class, "no custom font file for font " + fontFamily);
          typefaceEntry.setTypeface(Typeface.create(fontFamily, getTypefaceFontStyle(bold, italic)));
          typefaceEntry.systemFallback = true;
        }
      }

      // A typeface loaded from a file is returned as-is for any style request. A fallback family
      // is created again in this call's style, so bold and italic still come from the system.
      if (typefaceEntry.systemFallback) {
        return Typeface.create(fontFamily, getTypefaceFontStyle(bold, italic));
      }
      return typefaceEntry.getTypeface();
    }
  }

  /**
   * Chooses a span for a family. A FontManager font wins, then a typeface from
   * createCustomTypeface, and a plain family-name TypefaceSpan is used only if that returns null.
   */
  public static MetricAffectingSpan createTypefaceSpan(String fontFamily, boolean bold, boolean italic, FontManager fontManager) {
    if (fontFamily == null) {
      // A null family falls back to a fixed default family name.
      fontFamily = "Arial";
    }

    FontElement fontElement = fontManager.getFont(fontFamily, bold, italic);
    MetricAffectingSpan face;
    if (fontElement == null) {
      Typeface tf = createCustomTypeface(fontFamily, bold, italic);
      if (tf == null) {
        face = new TypefaceSpan(fontFamily);
      } else {
        face = new CustomTypefaceSpan(tf);
      }
    } else {
      // Passes the element's font holder, so the typeface is resolved when the span is applied
      // rather than now.
      face = new CustomTypefaceSpan(fontElement.getFont());
    }

    return face;
  }

  /**
   * Parameters come italic before bold, unlike createTypefaceSpan. The FontManager's holder is
   * resolved right away. If the element is missing or its typeface is not loaded, a warning is
   * logged and the call falls through to createCustomTypeface.
   */
  public static Typeface createTypeface(String fontFamily, boolean italic, boolean bold, FontManager fontManager) {
    if (fontFamily == null) {
      fontFamily = "Arial";
    }

    FontElement fontElement = fontManager.getFont(fontFamily, bold, italic);
    if (fontElement != null) {
      Typeface tf = PlatformImpl.getTypeface(fontElement.getFont());
      if (tf != null) {
        return tf;
      } else {
        AppContext.logger().warn(FormattedTextImpl.class, "no typeface loaded for font " + fontElement.getFont().getFamilyName());
      }
    } else {
      AppContext.logger().warn(FormattedTextImpl.class, "no font element for font " + fontFamily);
    }

    return createCustomTypeface(fontFamily, bold, italic);
  }

  public static CharSequence preprocessText(final CharSequence text, final int layoutVersion) {
    // Only plain Strings are changed. A Spanned or other CharSequence passes through untouched,
    // because inserting characters would shift the offsets of its spans.
    if (layoutVersion >= 4 && text instanceof String) {
      String string = (String) text;
      if (string.indexOf('-') >= 0) {
        // allow line breaks after hyphens inside words
        string = JOINED_HYPHEN.matcher(string).replaceAll("-\u200b");
      }

      return string;
    }

    return text;
  }

  /**
   * Cache slot for one family. systemFallback records that no font file was found, so the stored
   * typeface is only the style created first.
   */
  public static class TypefaceEntry {
    public Typeface typeface;
    private boolean systemFallback;

    public Typeface getTypeface() {
      return typeface;
    }

    public void setTypeface(Typeface typeface) {
      this.typeface = typeface;
    }
  }

  /**
   * Fixed-length variant built on the caching spannable string. It has the same styling calls but
   * no insert or replace, and its text is preprocessed once, in the constructor.
   */
  public static class FormattedStringImpl extends QueryCachingSpannableString implements IFormattedString {
    public final int layoutVersion;

    public FormattedStringImpl(final CharSequence source, final int layoutVersion) {
      super(preprocessText(source, layoutVersion));

      this.layoutVersion = layoutVersion;
    }

    @Override
    public int getLayoutVersion() {
      return layoutVersion;
    }

    @Override
    public void setTextColor(int color, int start, int end) {
      setSpan(new ForegroundColorSpan(GraphicsUtil.getColorValue(color, 1f)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void setTextColor(int color, float opacity, int start, int end) {
      setSpan(new ForegroundColorSpan(GraphicsUtil.getColorValue(color, opacity)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void setFontSize(float fontSize, int start, int end) {
      setSpan(new FontSizeSpan(fontSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      if (layoutVersion >= 4) {
        setSpan(new TextLineHeightSpan(fontSize, FormattedTextImpl.lineHeightDefault * fontSize, start, end), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }

    @Override
    public void setFontFamily(String font, boolean bold, boolean italic, FontManager fontManager, int start, int end) {
      setSpan(createTypefaceSpan(font, bold, italic, fontManager), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void setUnderline(int start, int end) {
      setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void setTextStyle(boolean bold, boolean italic, int start, int end) {
      setSpan(new StyleSpan(getTypefaceFontStyle(bold, italic)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void setAlign(final String align, final boolean isRtl, int start, int end) {
      FormattedTextImpl.setAlign(this, align, isRtl, start, end);
    }

    @Override
    public IFormattedString.FormatRenderBlock[] getRenderBlocks() {
      return getSpans(0, length(), IFormattedString.FormatRenderBlock.class);
    }

    @Override
    public IFormattedString.FormatRenderBlock createRenderBlock(CharSequence text, int start, int end) {
      final CharSequence blockChunk = new QueryCachingSpannableString(text);
      final IFormattedString.FormatRenderBlock block = new IFormattedString.FormatRenderBlock(blockChunk, start, end);

      setSpan(block, start, end, 0);
      return block;
    }
  }
}
