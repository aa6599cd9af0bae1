/*
 * Wraps an Android TextView so the player can set text, size, color, alignment, padding and line
 * spacing through the text-view interface. Content goes through the shared text preprocessor, and
 * padding and extra line spacing are scaled by the layout ScaleTransform held in the options, so
 * options.layoutScale must be non-null before those calls. setTextFormat applies a whole format
 * record at once; individual setters called later override parts of it.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.text.LineBreaker;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.impl.text.FormattedTextImpl;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.view.ITextView;

class TextViewBridge extends ViewBridge implements ITextView {

    public final TextView textView;
    public final TextViewOptions options;

    public TextViewBridge(TextView textView, TextViewOptions options) {
        super(textView);
        this.textView = textView;
        this.options = options;
    }

    @Override
    public void setContent(CharSequence content) {
        // The text is preprocessed according to options.textLayoutVersion before it reaches the
        // view.
        textView.setText(FormattedTextImpl.preprocessText(content, options.textLayoutVersion));
    }

    @Override
    public void setTextSize(float sizeSp) {
        textView.setTextSize(sizeSp);
    }

    @Override
    public void setTextSize(float sizePx, ScaleTransform scale) {
        // The size is taken as raw pixels and scaled only by the vertical factor when the
        // transform has one, so glyph size follows row height rather than width.
        if (scale != null && scale.hasScale()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sy(sizePx));
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        }
    }

    @Override
    public float getTextSize() {
        return textView.getTextSize();
    }

    @Override
    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    @Override
    public void setTextAlign(TextAlignment textAlign) {
        textView.setGravity(textAlignToGravity(textAlign));
    }

    /**
     * JUSTIFY has no gravity equivalent here and is centered; null or an unmatched value gives 0,
     * which sets no gravity bits.
     */
    public static int textAlignToGravity(TextAlignment alignment) {
        if (Alignment.CENTER.equals(alignment)) {
            return Gravity.CENTER;
        } else if (alignment != null) {
            switch (alignment) {
                case LEFT:
                    return Gravity.LEFT;
                case JUSTIFY:
                    return Gravity.CENTER;
                case RIGHT:
                    return Gravity.RIGHT;
                case CENTER:
                    return Gravity.CENTER;
            }
        }
        return 0;
    }

    @Override
    public void setTextFormat(FontManager fontManager, TextFormatData textFormat, boolean enableFontSupport,
                              boolean isDisablePadding, boolean enableLineAdjustment) {
        if (textFormat.hasFontSize()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFormat.getFontSize());

            // With both flags the multiplier is 0, so line height equals the extra alone: a 20px
            // font gets lines exactly 24px apart. Otherwise spacing is reset to the view's default
            // of 0 extra and a 1.0 multiplier.
            if(enableFontSupport && enableLineAdjustment) {
                textView.setLineSpacing(1.2f * textFormat.getFontSize(), 0);
            } else {
                textView.setLineSpacing(0f, 1.0f);
            }
        }

        // Arial is the family used whenever the format names none.
        String fontFamily = "Arial";
        if (textFormat.fontFamily != null) {
            fontFamily = textFormat.fontFamily;
        }

        Typeface font = FormattedTextImpl.createTypeface(fontFamily, textFormat.isItalic(), textFormat.isBold(), fontManager);
        if (font != null) {
            textView.setTypeface(font);
        }

        // When no typeface was created, or the one created lacks a real italic or bold style, the
        // paint fakes it with a -0.25 skew or fake-bold rendering.
        if (textFormat.isItalic() && (font == null || (font.getStyle() & Typeface.ITALIC) == 0)) {
            textView.getPaint().setTextSkewX(-0.25f);
        }
        if (textFormat.isBold() && (font == null || (font.getStyle() & Typeface.BOLD) == 0)) {
            textView.getPaint().setFakeBoldText(true);
        }

        // Horizontal gravity defaults to LEFT for null or "left"; any string other than "center"
        // or "right" adds no horizontal bit. Vertical gravity defaults to CENTER_VERTICAL for null
        // or "middle". For example, textAlign "right" with verticalAlign null gives RIGHT |
        // CENTER_VERTICAL.
        int textGravity = 0;
        if (textFormat.textAlign == null || textFormat.textAlign.equals("left")) {
            textGravity |= Gravity.LEFT;
        } else {
            if (textFormat.textAlign.equals("center")) {
                textGravity |= Gravity.CENTER_HORIZONTAL;
            } else if (textFormat.textAlign.equals("right")) {
                textGravity |= Gravity.RIGHT;
            }
        }
        if (textFormat.verticalAlign == null || textFormat.verticalAlign.equals("middle")) {
            textGravity |= Gravity.CENTER_VERTICAL;
        } else {
            if (textFormat.verticalAlign.equals("top")) {
                textGravity |= Gravity.TOP;
            } else if (textFormat.verticalAlign.equals("bottom")) {
                textGravity |= Gravity.BOTTOM;
            }
        }
        textView.setGravity(textGravity);

        if (enableFontSupport) {
            textView.setIncludeFontPadding(false);
        }

        // Padding values are in unscaled units and go through layoutScale. Layout version 4 and
        // later uses a 6 top inset instead of 5; with padding disabled, version 4 and later
        // removes all padding while older versions keep 4 on the left and right.
        if (!isDisablePadding) {
            if (options.textLayoutVersion >= 4) {
                setTextViewPadding(8f, 6f, 8f, 5f, options.layoutScale);
            } else {
                setTextViewPadding(8f, 5f, 8f, 5f, options.layoutScale);
            }
        } else {
            if (options.textLayoutVersion >= 4) {
                setTextViewPadding(0f, 0f, 0f, 0f, options.layoutScale);
            } else {
                setTextViewPadding(4f, 0f, 4f, 0f, options.layoutScale);
            }
            textView.setIncludeFontPadding(false);
        }

        if (textFormat.textColor != null) {
            textView.setTextColor(Color.getColor(textFormat.textColor, 1f));
        }

        // The simple break strategy is applied after every format, whatever the view had before.
        setSimpleBreakStrategy();
    }

    /**
     * Lint expects a Layout break-strategy constant for this argument, so the LineBreaker constant
     * is accepted under the suppression.
     */
    @SuppressLint("WrongConstant")
    public final void setSimpleBreakStrategy() {
        textView.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        textView.setSingleLine(singleLine);
    }

    @Override
    public void setPadding(float left, float top, float right, float bottom) {
        setPadding(left, top, right, bottom, options.layoutScale);
    }

    @Override
    public void setPadding(float left, float top, float right, float bottom, ScaleTransform s) {
        setTextViewPadding(left, top, right, bottom, s);
    }

    public final void setTextViewPadding(float left, float top, float right, float bottom, ScaleTransform s) {
        // Horizontal edges use the x factor and vertical edges the y factor, each rounded to whole
        // pixels.
        textView.setPadding(s.sxRound(left), s.syRound(top), s.sxRound(right), s.syRound(bottom));
    }

    @Override
    public void setLineSpacing(float mul) {
        // Keeps the current extra spacing and replaces only the multiplier.
        textView.setLineSpacing(textView.getLineSpacingExtra(), mul);
    }

    @Override
    public void setLineSpacingExtra(float add) {
        float mul;
        // A zero multiplier, as left by setTextFormat's line adjustment, is replaced by 1.2, so
        // this call undoes that exact line height; the extra is scaled by the vertical factor when
        // layoutScale has one.
        if (textView.getLineSpacingMultiplier() != 0) {
            mul = textView.getLineSpacingMultiplier();
        } else {
            mul = 1.2f;
        }
        float f = options.layoutScale.hasScale() ? options.layoutScale.sy(add) : add;
        textView.setLineSpacing(f, mul);
    }

    @Override
    public void setBackgroundColor(int color) {
        textView.setBackgroundColor(color);
    }
}
