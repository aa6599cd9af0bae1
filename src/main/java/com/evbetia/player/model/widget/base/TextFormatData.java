/*
 * Holds text formatting attributes, marked for Gson serialization, and applies them as styling on
 * ranges of formatted text. Bold, italic and right-to-left are derived lazily from the string
 * fields and cached; clear, setDefaults and clone drop that cache. Font size is stored already
 * scaled, and when a scale transform is set the raw size is kept beside it so a later scale can
 * recompute it. appendFormatted cleans and appends text with this format; format styles a range
 * from a start offset to the end of the buffer; applyFormat styles only where this format differs
 * from a given default.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.util.OsUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class TextFormatData extends ModelData implements Cloneable {
    /**
     * Matches any tag other than i, b or br (opening or closing, with attributes or self-closed)
     * or a self-closed li, plus a run of br tags at the very end of the text; appendFormatted
     * deletes the matches.
     */
    static final Pattern STRIP_TAGS =
            Pattern.compile("(<(?!/?(i|b|br|li(?=/>))(?=>|\\s.*>|/>))/?.*?>)|((<br[^>]*?>)+\\z)");

    @Expose
    public String fontStyle;
    @Expose
    public String textDirection;
    @Expose
    public Integer textColor;
    @Expose
    public String fontFamily;
    @Expose
    public String textAlign;
    @Expose
    public String verticalAlign;
    @Expose
    public String textDecoration;
    @Expose
    public String fontWeight;
    /**
     * font size in actually scales/transformed pixels
     * for scaling purpose the length should be treated as pixel-based, not points based.
     */
    @Expose
    public Float fontSize;
    // cached values derived from fontWeight, fontStyle and textDirection
    private Boolean isBoldVal;
    private Boolean isItalicVal;
    private Boolean isRTLVal;

    /**
     * Carried over by clone.
     */
    public Object fontRef;

    public interface IContentFormatter {
        CharSequence apply(CharSequence content, TextFormatData format, FontManager fontManager);
    }

    /**
     * When true, appendFormatted registers each appended piece as a render block over its range.
     */
    public boolean createRenderBlocks = false;
    final Pattern BULLET_TAGS = Pattern.compile("<li>");

    /**
     * Leaves the scale, unscaled size, fontRef and createRenderBlocks untouched, which the
     * text-flow pooling relies on.
     */
    public void clear() {
        fontStyle = null;
        textDirection = null;
        textColor = null;
        fontFamily = null;
        textAlign = null;
        verticalAlign = null;
        textDecoration = null;
        fontWeight = null;
        fontSize = null;

        isBoldVal = null;
        isItalicVal = null;
        isRTLVal = null;
    }

    /**
     * Overlays only set values; a font size of 0 counts as unset. The cached bold, italic and
     * right-to-left flags are copied too, so a cached flag from the source wins even when its
     * weight or style string is null.
     */
    public void assignNonEmptyFrom(TextFormatData format) {
        if (format.fontStyle != null) {
            fontStyle = format.fontStyle;
        }
        if (format.textDirection != null) {
            textDirection = format.textDirection;
        }
        if (format.textColor != null) {
            textColor = format.textColor;
        }
        if (format.fontFamily != null) {
            fontFamily = format.fontFamily;
        }
        if (format.textAlign != null) {
            textAlign = format.textAlign;
        }
        if (format.verticalAlign != null) {
            verticalAlign = format.verticalAlign;
        }
        if (format.textDecoration != null) {
            textDecoration = format.textDecoration;
        }
        if (format.fontWeight != null) {
            fontWeight = format.fontWeight;
        }
        if (format.fontSize != null && format.fontSize != 0) {
            fontSize = format.fontSize;
        }

        if (format.isBoldVal != null) {
            isBoldVal = format.isBoldVal;
        }
        if (format.isItalicVal != null) {
            isItalicVal = format.isItalicVal;
        }
        if (format.isRTLVal != null) {
            isRTLVal = format.isRTLVal;
        }
    }

    /**
     * verticalAlign is left as is, and the cached flags are dropped so they are derived again from
     * the new strings.
     */
    public void setDefaults() {
        fontStyle = "normal";
        textDirection = "ltr";
        fontFamily = "Arial";
        textColor = 0x00000000;
        textAlign = "left";
        textDecoration = "none";
        fontWeight = "normal";
        fontSize = 28f;

        isBoldVal = null;
        isItalicVal = null;
        isRTLVal = null;
    }

    /**
     * A color of 0xFFFFFFFF (-1) counts as no color, matching how format() skips it.
     */
    public boolean isEmpty() {
        return fontWeight == null && fontStyle == null && fontFamily == null && fontSize == null
                && (textColor == null || textColor == 0xFFFFFFFF)
                && textDecoration == null && textAlign == null && textDirection == null
                && verticalAlign == null;
    }

    /**
     * Computed once and cached; setBold replaces the cached value regardless of fontWeight until
     * the cache is dropped.
     */
    public boolean isBold() {
        if (isBoldVal == null) {
            isBoldVal = StringUtils.equals(fontWeight, "bold");
        }
        return isBoldVal;
    }

    public void setBold(boolean isBold) {
        isBoldVal = isBold;
    }

    public boolean isItalic() {
        if (isItalicVal == null) {
            isItalicVal = StringUtils.equals(fontStyle, "italic");
        }
        return isItalicVal;
    }

    public void setItalic(boolean isItalic) {
        isItalicVal = isItalic;
    }

    public boolean isRTL() {
        if (isRTLVal == null) {
            isRTLVal = "rtl".equals(textDirection);
        }
        return isRTLVal;
    }

    @Override
    public TextFormatData clone() {
        // The copy is shallow, so the scale and fontRef point to the same objects.
        TextFormatData clone = (TextFormatData) super.clone();
        if (scale != null) {
            clone.scale = scale;
        }
        clone.fontRef = fontRef;

        // text direction etc. may change, so lets drop it immediately
        clone.isBoldVal = null;
        clone.isItalicVal = null;
        clone.isRTLVal = null;

        return clone;
    }

    public void appendFormatted(IFormattedText content, String data, String spacer, boolean stripHtml,
            boolean stripLineBreaks, FontManager fontManager) {
        appendFormatted(content, data, spacer, stripHtml, stripLineBreaks, fontManager, null);
    }

    public void appendFormatted(IFormattedText content, String data, String spacer, boolean stripHtml,
                                       boolean stripLineBreaks, FontManager fontManager, IContentFormatter formatter) {
        // Null or empty data appends nothing, not even the spacer.
        if (data == null || data.length() == 0)
            return;

        IFormattedText formattedText;
        int start = content.length();
        if (stripHtml) {
            // List items become bullets first, before STRIP_TAGS can remove the li tags.
            data =  BULLET_TAGS.matcher(data).replaceAll(" \u2022 ");
            data = STRIP_TAGS.matcher(data).replaceAll("");
            data = IFormattedText.FACTORY.htmlToText(data);
        }

        if (stripLineBreaks) {
            data = data.replace('\n', ' ');
        }

        if (data.length() > 0
                && (Character.isWhitespace(data.charAt(data.length() - 1))
                || Character.isWhitespace(data.charAt(0)))) {
            data = data.trim();
        }

        // A spacer that is non-empty and doesn't start with a newline is appended separately after
        // the text when the data holds any right-to-left character; otherwise it joins the same
        // piece as the text.
        boolean blockSpacer = false;
        if (!spacer.startsWith("\n") && spacer.length() > 0) {
            int len = data.length();
            for (int i = 0; i < len; i++) {
                byte dir = Character.getDirectionality(data.charAt(i));
                if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                        || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                        || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                        || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                    blockSpacer = true;
                    break;
                }
            }
        }

        formattedText = IFormattedText.FACTORY.create(data, content.getLayoutVersion());
        // append spacer to the text only if no RTL text was detected
        if (!blockSpacer)
            formattedText.append(spacer);
        // Styles the whole new piece, alignment included, before any formatter runs.
        format(formattedText, 0, fontManager);
        if (formatter != null) {
            // The formatter may return a different object, but it must be an IFormattedText or the
            // cast fails.
            formattedText = (IFormattedText) formatter.apply(formattedText, this, fontManager);
        }
        content.append(formattedText);

        if (createRenderBlocks) {
            // The block covers the text and, when not split off, the spacer.
            content.createRenderBlock(formattedText, start, content.length());
        }

        if (blockSpacer) {
            // The split-off spacer gets its own formatting and its own render block.
            start = content.length();
            formattedText = IFormattedText.FACTORY.create(spacer, content.getLayoutVersion());
            format(formattedText, 0, fontManager);
            content.append(formattedText);

            if (createRenderBlocks) {
                content.createRenderBlock(formattedText, start, content.length());
            }
        }
    }

    public void format(IFormattedText content, int start, FontManager fontManager) {
        format(content, start, fontManager, true);
    }

    /**
     * Setup formats for given text range
     */
    public void format(IFormattedText content, int start, FontManager fontManager, boolean formatAlignment) {
        // An empty range is left alone; TextFlowHandler relies on this for empty spans.
        if (start == content.length())
            return;
        boolean hasFormat = false;

        int end = content.length();

        // 0xFFFFFFFF is treated as no color.
        if (textColor != null && textColor != 0xFFFFFFFF) {
            hasFormat = true;
            content.setTextColor(textColor, start, end);
        }

        boolean isItalic = isItalic();
        boolean isBold = isBold();
        if (!StringUtils.isEmpty(fontFamily)) {
            hasFormat = true;
            content.setFontFamily(fontFamily, isBold, isItalic, fontManager, start, end);
        }

        hasFormat = hasFormat || isBold || isItalic;
        // The style is set even when neither bold nor italic, so earlier styling on the range is
        // overwritten.
        content.setTextStyle(isBold, isItalic, start, end);

        if ("underline".equals(textDecoration)) {
            hasFormat = true;
            content.setUnderline(start, end);
        }

        if (fontSize != null) {
            hasFormat = true;
            content.setFontSize(fontSize, start, end);
        }

        if (formatAlignment) formatAlignment(content, start);

        // on Android 17 and below insert a tiny space before the last character of formatted text
        if (hasFormat && OsUtil.isAndroidAndBelow(17)
                && !Character.isWhitespace(content.charAt(content.length() - 1))) {
            content.insertAt(content.length() - 1, " ");
            content.setFontSize(1, content.length() - 2, content.length() - 1);
        }
    }

    /**
     * Aligns from start to the end of the buffer. On Android, right-to-left text whose range ends
     * in a newline and holds more than that newline gets a right-to-left mark inserted before the
     * newline.
     */
    public void formatAlignment(IFormattedText content, int start) {
        content.setAlign(textAlign, isRTL(), start, content.length());
        if (isRTL() && OsUtil.isAndroid() && content.charAt(content.length() - 1) == '\n'
                && content.length() - start > 1)
            content.insertAt(content.length() - 1, "\u200F");
    }

    /**
     * Match offsets come from contentText when given, else from the buffer's text, so contentText
     * must line up with the buffer's offsets. Returns true if any match led to styling.
     */
    public boolean applyFormat(Pattern regex, IFormattedText content, String contentText, TextFormatData defaultFormat,
            FontManager fontManager) {
        boolean hasFormat = false;
        Matcher matcher = regex.matcher(contentText == null ? content.toString() : contentText);
        while (matcher.find()) {
            int formatStart = matcher.start();
            int formatEnd = matcher.end();

            boolean applied = applyFormat(content, formatStart, formatEnd, defaultFormat, fontManager);
            hasFormat = hasFormat || applied;
        }
        return hasFormat;
    }

    /**
     * Applies only the attributes that differ from defaultFormat over the range and returns
     * whether any styling other than alignment was set.
     */
    public boolean applyFormat(IFormattedText content, int start, int end, TextFormatData defaultFormat,
            FontManager fontManager) {
        boolean hasFormat = false;
        if (textColor != null && textColor != 0xFFFFFFFF && !ObjectUtils.equals(textColor, defaultFormat.textColor)) {
            hasFormat = true;
            content.setTextColor(textColor, start, end);
        }
        boolean isItalic = isItalic();
        boolean isBold = isBold();

        boolean hasStyle = false;
        // When bold or italic differ, a missing style string falls back to the default's: weight
        // "bold", no style and an italic default give bold italic.
        if (isBold != defaultFormat.isBold() || isItalic != defaultFormat.isItalic()) {
            if (StringUtils.isEmpty(fontStyle)) {
                isItalic = defaultFormat.isItalic();
            }
            if (StringUtils.isEmpty(fontWeight)) {
                isBold = defaultFormat.isBold();
            }
            hasStyle = true;
        }

        if (!StringUtils.isEmpty(fontFamily) && !ObjectUtils.equals(fontFamily, defaultFormat.fontFamily)) {
            hasFormat = true;
            content.setFontFamily(fontFamily, isBold, isItalic, fontManager, start, end);
        }

        if (hasStyle) {
            content.setTextStyle(isBold, isItalic, start, end);
            hasFormat = true;
        }

        if ("underline".equals(textDecoration) && !ObjectUtils.equals(textDecoration, defaultFormat.textDecoration)) {
            hasFormat = true;
            content.setUnderline(start, end);
        }

        if (fontSize != null && !ObjectUtils.equals(fontSize, defaultFormat.fontSize)) {
            hasFormat = true;
            content.setFontSize(fontSize, start, end);
        }

        if ((textAlign != null && !ObjectUtils.equals(textAlign, defaultFormat.textAlign))
                || (textDirection != null && !ObjectUtils.equals(textDirection, defaultFormat.textDirection))) {
            // Alignment is applied but does not affect the returned flag.
            content.setAlign(textAlign, isRTL(), start, end);
        }

        return hasFormat;
    }

    public boolean hasFontSize() {
        return fontSize != null;
    }

    public Float getFontSize() {
        return fontSize;
    }

    public float getFontSizeValue() {
        // Callers should check hasFontSize first; here the error is logged and 1 is returned.
        if (fontSize == null) {
            AppContext.logger().error(this, "unexpected call getFontSizeValue, check with hasFontSize");
            return 1;
        }
        return fontSize;
    }

    /**
     * Zero means no raw size is recorded and fontSize is the only value.
     */
    float unscaledFontSize = 0;

    /**
     * Without a scale the value is stored as is. With one, the raw value is kept and fontSize
     * becomes scale.sy(value) when the transform has a scale.
     */
    public void setUnscaledFontSize(Float fontSize) {
        if (scale == null) {
            unscaledFontSize = 0;
            this.fontSize = fontSize;
        } else {
            unscaledFontSize = (fontSize != null) ? fontSize : 0;
            this.fontSize = (fontSize != null) ? (scale.hasScale() ? scale.sy(fontSize) : fontSize) : null;
        }
    }

    public Float getUnscaledFontSize() {
        // With no raw size recorded, the stored size is returned instead.
        if (unscaledFontSize == 0)
            return fontSize;
        return unscaledFontSize;
    }

    // scaling
    ScaleTransform scale;

    public void setScale(ScaleTransform scale) {
        // Dropping the scale restores the raw size, if one was recorded, and forgets it.
        if (scale == null || !scale.hasScale()) {
            this.scale = null;
            if (unscaledFontSize != 0) {
                fontSize = unscaledFontSize;
                unscaledFontSize = 0;
            }

            return;
        } else if (scale == this.scale) {
            return;
        }

        this.scale = scale;
        // lets recalculate scale
        setUnscaledFontSize(getUnscaledFontSize());
    }

    public float scaleFontSize(float value) {
        return (scale != null) ? scale.sy(value) : value;
    }

    /**
     * Null entries are skipped and logged with a stack trace instead of failing.
     */
    static public void setScale(ScaleTransform scale, TextFormatData... formats) {
        for (TextFormatData format : formats) {
            if (format != null) {
                format.setScale(scale);
            } else {
                AppContext.logger().warn(TextFormatData.class, "unexpected null format", new Error("null format"));
            }
        }
    }
}
