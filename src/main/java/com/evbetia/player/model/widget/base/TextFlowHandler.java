/*
 * Parses XML text-flow markup through SAX callbacks into one formatted-text buffer. startDocument
 * must run first to reset the element stack and create the buffer. Each element gets a format
 * inherited from its parent and overridden by its attributes. A span is formatted lazily, when the
 * next span starts, a paragraph ends or the document ends; a paragraph appends a newline and
 * applies its alignment. Elements and their formats are recycled through a pool, except the root
 * element's format, which becomes the default format.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.util.ArrayWrapper;

import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TextFlowHandler extends DefaultHandler {
    final FontManager fontManager;
    final int textLayoutVersion;
    /**
     * Set on every newly created format, so font sizes from attributes are stored scaled.
     */
    final ScaleTransform textScale;

    public TextFlowHandler(FontManager fontManager, int textLayoutVersion,
            ScaleTransform textScale) {
        this.fontManager = fontManager;
        this.textLayoutVersion = textLayoutVersion;
        this.textScale = textScale;
    }

    /**
     * Open elements; the top element's format is the parent for the next element.
     */
    Stack<TextFlowElement> elements;
    IFormattedText content;
    TextFormatData defaultFormat;
    /**
     * The one span whose formatting is still pending; finishSpan formats and releases it.
     */
    TextFlowElement lastSpan;

    // performance optimization technic - reuse elements

    ArrayWrapper<TextFlowElement> availableElements = new ArrayWrapper<TextFlowElement>(4, TextFlowElement.class);

    public static class TextFlowElement {
        /**
         * Buffer offset where the element's text begins.
         */
        public int contentStart;
        public boolean isSpan = false;
        public boolean isParagraph = false;
        public String name;
        /**
         * Final so that a pooled element keeps its format object; only the name and field values
         * change on reuse.
         */
        public final TextFormatData textFormat;

        public TextFlowElement(String name, TextFormatData format) {
            this.name = name;
            this.textFormat = format;
        }
    }

    @Override
    public void startDocument() {
        elements = new Stack<TextFlowElement>();
        content = IFormattedText.FACTORY.create(textLayoutVersion);
    }

    @Override
    public void endDocument() {
        finishSpan();
    }

    public CharSequence getContent() {
        // Before startDocument there is no buffer, so an empty string is returned.
        return (content != null) ? content : "";
    }

    public TextFormatData getDefaultFormat() {
        // When no element was parsed, a fresh format with only top vertical alignment is created
        // and cached.
        if (defaultFormat == null) {
            defaultFormat = new TextFormatData();
            defaultFormat.verticalAlign = "top";
        }
        return defaultFormat;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (localName == null || localName.isEmpty())
            localName = qName;

        // process span consecutively to properly split them
        if (lastSpan != null && localName.equals("span"))
            finishSpan();

        TextFormatData parentFormat;
        if (!elements.isEmpty()) {
            parentFormat = elements.peek().textFormat;
        } else {
            // A root element has nothing to inherit, so only its own attributes count.
            parentFormat = new TextFormatData();
            parentFormat.clear();
        }

        TextFlowElement element = allocateElement(localName, attributes, parentFormat);
        // The first root element's format becomes the default; deallocateElement skips it, so it
        // is never cleared or reused.
        if (elements.isEmpty() && defaultFormat == null) {
            defaultFormat = element.textFormat;
        }
        elements.push(element);

        // store start position of the entity
        element.contentStart = content.length();

        switch (element.name) {
        case "span":
            element.isSpan = true;
            lastSpan = element;
            break;
        case "p":
            element.isParagraph = true;
            break;
        case "tab":
            content.append('\t');
            break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one text run in several chunks; each chunk is appended in order.
        content.append(new String(ch, start, length));
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName == null || localName.isEmpty())
            localName = qName;

        TextFlowElement element = elements.pop();

        // Element names must match in strict nesting order; a mismatch aborts parsing.
        if (!element.name.equals(localName))
            throw new RuntimeException("inconsistent xml, expected end of "+element.name+", got "+localName);

        if (element.name.equals("p")) {
            // The newline is appended before the span is finished, so it falls inside both the
            // last span's range and the paragraph's alignment range.
            content.append('\n');
            finishSpan();
            finishParagraph(element);
        }

        // Spans stay allocated until finishSpan, which still needs their format and start offset.
        if (!element.isSpan) {
            deallocateElement(element);
        }
    }

    private void finishSpan() {
        if (lastSpan != null) {
            // format() does nothing on an empty range, so an empty span gets a zero-width space to
            // carry its formatting.
            if (content.length() - lastSpan.contentStart == 0) {
                // if span contains nothing, insert invisible char
                content.append('\u200B');
            }
            // Alignment is skipped here because paragraphs apply it over their whole range.
            lastSpan.textFormat.format(content, lastSpan.contentStart, fontManager, false);
            deallocateElement(lastSpan);
            lastSpan = null;
        }
    }

    private void finishParagraph(TextFlowElement element) {
        element.textFormat.formatAlignment(content, element.contentStart);
    }

    private void deallocateElement(TextFlowElement element) {
        if (element != null && element.textFormat != defaultFormat) {
            int idx = availableElements.getSize();
            // clear() resets the attributes but leaves the scale, so a reused format keeps the
            // scale from creation.
            element.textFormat.clear();
            // grow by one and store the element in the new last slot
            availableElements.setSize(idx + 1, true);
            availableElements.getData()[idx] = element;
        }
    }

    // memory optimization technique - reuse elements, as well as text formats
    private TextFlowElement allocateElement(String name, Attributes attributes, TextFormatData parentFormat) {
        TextFlowElement element;
        TextFormatData format;
        // Only brand-new formats get the scale; pooled ones already carry it.
        if (availableElements.getSize() == 0) {
            format = new TextFormatData();
            format.setScale(textScale);
            element = new TextFlowElement(name, format);
        } else {
            // use last element, so no need to empty availableElements
            int idx = availableElements.getSize() - 1;
            element = availableElements.getData()[idx];
            // Pops the last pooled element by shrinking the size.
            availableElements.setSize(idx, false);
            format = element.textFormat;
            element.name = name;
        }

        // inherit from parent format, attributes that are provided override it
        format.textDirection = getValue(attributes, "direction", parentFormat.textDirection);
        format.textColor = getIntValue(attributes, "color", parentFormat.textColor);
        format.textAlign = getValue(attributes, "textAlign", parentFormat.textAlign);
        format.textDecoration = getValue(attributes, "textDecoration", parentFormat.textDecoration);
        format.verticalAlign = getValue(attributes, "verticalAlign", parentFormat.verticalAlign);
        format.fontFamily = getValue(attributes, "fontFamily", parentFormat.fontFamily);
        format.fontStyle = getValue(attributes, "fontStyle", parentFormat.fontStyle);
        format.fontWeight = getValue(attributes, "fontWeight", parentFormat.fontWeight);
        // The attribute value, or else the parent's stored font size, goes through
        // setUnscaledFontSize, which applies this format's scale when one is set.
        format.setUnscaledFontSize(getFloatValue(attributes, "fontSize", parentFormat.getFontSize()));

        // Flags are reset because a reused element may have been a span or paragraph.
        element.isSpan = false;
        element.isParagraph = false;
        return element;
    }

    private static String getValue(Attributes attributes, String name, String defaultValue) {
        String v = attributes.getValue(name);
        // An empty attribute counts as absent, so the parent's value is inherited.
        if (v != null && v.length() > 0)
            return v;
        return defaultValue;
    }

    /**
     * "#FF0000" and "0xFF0000" are read as hex (16711680), anything else as decimal. Values past
     * the int range, such as "FFFFFFFF", throw, so the warning is logged and the parent's value is
     * kept.
     */
    private static Integer getIntValue(Attributes attributes, String name, Integer defaultValue) {
        String v = getValue(attributes, name, null);
        if (!StringUtils.isBlank(v)) {
            int radix = 10;
            if (v.startsWith("#")) {
                v = v.substring(1);
                radix = 16;
            } else if (v.startsWith("0x")) {
                v = v.substring(2);
                radix = 16;
            }
            try {
                return Integer.parseInt(v, radix);
            } catch (NumberFormatException e) {
                AppContext.logger().warn(TextFlowHandler.class, "incorrect int attribute " + name + " value " + v);
            }
        }
        return defaultValue;
    }

    /**
     * An unparsable number is logged and the inherited value is used.
     */
    private static Float getFloatValue(Attributes attributes, String name, Float defaultValue) {
        String v = getValue(attributes, name, null);
        if (!StringUtils.isBlank(v)) {
            try {
                return Float.parseFloat(v);
            } catch (NumberFormatException e) {
                AppContext.logger().warn(TextFlowHandler.class, "incorrect number attribute " + name + " value " + v);
            }
        }
        return defaultValue;
    }
}
