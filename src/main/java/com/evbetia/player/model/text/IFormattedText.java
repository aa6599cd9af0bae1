/*
 * Adds editing to formatted strings; instances come from the platform's TextFactory exposed as
 * FACTORY. FACTORY is read from Platform.INSTANCE when the interface is first initialised, so the
 * platform has to be set up before any code touches FACTORY.
 */
package com.evbetia.player.model.text;

import com.evbetia.player.platform.Platform;

/**
 * Formatted text that can grow: text is appended, inserted or replaced, then formatted by range.
 */
public interface IFormattedText extends IFormattedString {

    /** The platform's factory for formatted text. */
    TextFactory FACTORY = Platform.INSTANCE.textFactory();

    CharSequence append(CharSequence text);

    CharSequence append(char c);

    /**
     * insertAt and replaceAt return the formatted text, so edits can be chained.
     */
    IFormattedText insertAt(int start, CharSequence text);

    IFormattedText replaceAt(int start, int end, CharSequence text);

    interface TextFactory {

        IFormattedText create(int layoutVersion);

        IFormattedText create(CharSequence text, int layoutVersion);

        IFormattedText create(CharSequence text);

        IFormattedString createString(CharSequence text, int layoutVersion);

        IFormattedString createString(CharSequence text);

        /** @return The plain text of the given HTML. */
        String htmlToText(String html);
    }
}
